/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.solmetro.fit.notifications;

public abstract class a_2 {
}
