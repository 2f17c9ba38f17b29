/*
 * Used by CameraPreview.
 */
package com.zbar.camera;

/**
 * Stand-in for an outside library that no registry serves: the scanner's callback. onScanResult
 * gets each decoded code.
 */
public interface ScanCallback
{
    void onScanResult(String result);
}
