/*
 * A presenter contract with a single entry point, start.
 */
package net.raltenix.fluidsynthmidi.ui;

public interface BasePresenter {
    void start();
}
