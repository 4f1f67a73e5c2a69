/*
 * Empty marker type with no data; only its type carries meaning.
 */
package it.alvovan.market.entities;

public class ShouldToReloadEvent {
}
