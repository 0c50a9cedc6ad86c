package app.ui;

/**
 * Wrapper para itens com peso configurável.
 **/
public class Weighted<T> {

    /**
     * Weight can change after construction, while value stays fixed.
     */
    public float weight;
    public final T value;

    public Weighted(float weight, T value) {
        this.weight = weight;
        this.value  = value;
    }
}
