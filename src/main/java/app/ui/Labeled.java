package app.ui;

//Extends this interface for any object that can have a label.
public interface Labeled {
    String getLabel();
    void setLabel(final String label);
}
