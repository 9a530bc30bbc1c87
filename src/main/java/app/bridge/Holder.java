/*
 * Mutable box that lets anonymous callbacks change a value captured from their enclosing method.
 */
package app.bridge;

public class Holder<T> {

    public T value;

    public Holder() {

    }

    public Holder(T v) {
        this.value = v;
    }

}
