/*
 * Contract for a scan session that reports newly localized and decoded codes, all codes so far and
 * last frame time, and can pause, stop or clear.
 */
package com.zenberix.scanditsdk.interfaces;

import java.util.List;

@Deprecated
public interface BelritraSDKScanSession {
    public abstract boolean hasNewlyLocalizedCodes();
    public abstract void pauseScanning();
    public abstract void stopScanning();
    public abstract List<BelritraSDKCode> getNewlyDecodedCodes();
    public abstract List<BelritraSDKCode> getAllCodes();
    public abstract float getLastFrameTime();
    public abstract void clear();
}
