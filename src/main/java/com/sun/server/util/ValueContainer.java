/*
 * Pairs a value with a ListEntry reference; both fields are package-visible.
 */
package com.sun.server.util;

class ValueContainer {
  Object	value;
  ListEntry	entryRef;
}
