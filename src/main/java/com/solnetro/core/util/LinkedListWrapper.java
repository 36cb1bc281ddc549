/*
 * A LinkedList with no added members; it behaves exactly like LinkedList.
 */
package com.solnetro.core.util;

import java.util.LinkedList;

public class LinkedListWrapper<T> extends LinkedList<T> {
}
