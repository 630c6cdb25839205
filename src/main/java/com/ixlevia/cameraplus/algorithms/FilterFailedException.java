package com.ixlevia.cameraplus.algorithms;

/**
 * Thrown when a filter cannot set up what it renders with, e.g. its allocations.
 */
public class FilterFailedException extends Exception {
}
