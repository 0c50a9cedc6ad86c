/*
 * Wraps a reflective constructor so that instantiation and access changes go through one object.
 * newInstance turns each of the four checked reflection failures into a ReflectionException naming
 * the declaring class.
 */
package app.ui;

import com.badlogic.gdx.utils.reflect.ReflectionException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** Envolve um Constructor, convertendo suas exceções em ReflectionException. */
public final class ReflectConstructor {
    public final Constructor<?> typeSpecifier;
    public ReflectConstructor(Constructor<?> constructor) { this.typeSpecifier = constructor; }
    public Class getOwnerClass() { return typeSpecifier.getDeclaringClass(); }
    /**
     * Arguments go straight to Constructor.newInstance; an exception thrown inside the constructor
     * itself arrives as InvocationTargetException and becomes the cause of the
     * ReflectionException.
     */
    public Object newInstance(Object... args) throws ReflectionException {
        try {
            return typeSpecifier.newInstance(args);
        } catch (IllegalArgumentException e) {
            throw new ReflectionException("Illegal argument(s) supplied to constructor for class: " + getOwnerClass().getName(), e);
        } catch (InstantiationException e) {
            throw new ReflectionException("Could not instantiate instance of class: " + getOwnerClass().getName(), e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Could not instantiate instance of class: " + getOwnerClass().getName(), e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException("Exception occurred in constructor for class: " + getOwnerClass().getName(), e);
        }
    }
    public void setAccessible(boolean flag) { typeSpecifier.setAccessible(flag); }
}
