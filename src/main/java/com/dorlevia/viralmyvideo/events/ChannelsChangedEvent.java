package com.dorlevia.viralmyvideo.events;

/**
 * Channels Changed event -
 * Posted when channel model data may have changed
 */

public final class ChannelsChangedEvent {}
