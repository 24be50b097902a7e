package com.calralia.thread;

/**
 * Handed to ManagementContext.onCheckSessiond with each sign-in; it carries
 * nothing itself.
 */

public class Sdc {
}
