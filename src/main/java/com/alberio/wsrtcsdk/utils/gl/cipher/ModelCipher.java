package com.alberio.wsrtcsdk.utils.gl.cipher;

import java.io.InputStream;

/**
 * Stands where the style models' decoder goes. The models are the product's own encrypted
 * resources; no decoder is written here, so the stream is handed on as it is.
 */
public class ModelCipher {
    private final String key;

    public ModelCipher(String key) {
        this.key = key;
    }

    public InputStream decrypt(InputStream inputStream) {
        // The same stream comes back, and the caller still owns and closes it.
        return inputStream;
    }
}
