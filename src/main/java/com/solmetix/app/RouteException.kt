/*
 * An exception carrying only a message, which Router rethrows without falling back.
 */
package com.solmetix.app

class RouteException(message: String) : Exception(message)
