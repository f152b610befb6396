/*
 * Has no fields, so an instance carries meaning only through its type.
 */
package com.dorlevia.viralmyvideo.events;

public final class ErrorEvent {}
