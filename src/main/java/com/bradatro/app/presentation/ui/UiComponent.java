/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.bradatro.app.presentation.ui;

public interface UiComponent {
}
