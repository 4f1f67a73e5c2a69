/*
 * Empty marker type with no methods, so implementing it adds no behavior.
 */
package com.alvovan.lib.repository.listeners;

public interface GamesGridItem {

}
