/*
 * A view contract that is handed its presenter of type T.
 */
package net.raltenix.fluidsynthmidi.ui;

public interface BaseView<T> {
    void setPresenter(T presenter);
}
