/*
 * Concrete adapter that keeps every inherited toast-only default hook.
 */
package com.alvovan.lib.adapters

class CreatorAdapterImplNoOp: CreatorAdapter()
