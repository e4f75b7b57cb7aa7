/*
 * Declares a class with no properties or methods, carrying only its type.
 */
package com.elrevia.elrevia

class LogInOutEvent
