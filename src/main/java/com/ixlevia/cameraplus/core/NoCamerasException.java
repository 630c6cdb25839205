package com.ixlevia.cameraplus.core;

/**
 * The device has no camera the app can open.
 */
public class NoCamerasException extends Exception {
}
