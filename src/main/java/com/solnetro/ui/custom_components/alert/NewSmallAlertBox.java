/*
 * Declares an empty public class with no fields or methods.
 */
package com.solnetro.ui.custom_components.alert;

public class NewSmallAlertBox {
}
