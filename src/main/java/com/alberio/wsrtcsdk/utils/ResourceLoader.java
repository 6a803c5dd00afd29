package com.alberio.wsrtcsdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.wsrtcsdk.utils.gl.cipher.ModelCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ResourceLoader {
	public static Map<String, byte[]> loadResourceMap(String resourceStr, ModelCipher modelDecrypter, Context resourceContext) {
		if (TextUtils.isEmpty(resourceStr) || resourceContext == null) {
			return null;
		}

		InputStream inputStream = null;
		try {
			if (resourceStr.startsWith("assets://")) {
					inputStream = resourceContext.getAssets().open(resourceStr.substring("assets://".length()));
			}else if (resourceStr.startsWith("file://")) {
				String filename = resourceStr.substring("file://".length());
				File file = new File(filename);
				if (file.isFile() && file.exists()) {
					inputStream = new FileInputStream(filename);
				} else {
					return null;
				}
			}else {
				return null;
			}

			if (modelDecrypter!=null) {
				inputStream = modelDecrypter.decrypt(inputStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A failed open leaves the stream null, so the method returns null instead of unzipping.
		if (inputStream == null) {
			return null;
		}
		Map<String, byte []> resourceMap = ZipUtils.unzipToMap(inputStream);
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resourceMap;
	}
}
