/*
 * Reads connection settings from a URI's host, port and query parameters, with each static method
 * working independently. An absent parameter gets a default, such as the host, 2, or
 * Connection.DEFAULT_SSH_PORT. A malformed number raises UriParseException, which wraps the
 * NumberFormatException.
 */
package com.ralrolor.core.backend;

import android.net.Uri;

import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.backend.connection.ImageQuality;
import com.ralrolor.core.utils.UriParseException;

public class VncUriScheme {

	
	public static final String CONNECTION_NAME_PARAM = "ConnectionName";
	public static final String VNC_USERNAME_PARAM = "VncUsername";
	public static final String VNC_PASSWORD_PARAM = "VncPassword";
	public static final String SECURITY_TYPE_PARAM = "SecurityType";
	public static final String SSH_USERNAME_PARAM = "SshUsername";
	public static final String SSH_PASSWORD_PARAM = "SshPassword";
	public static final String SSH_HOST_PARAM = "SshHost";
	public static final String SSH_PORT_PARAM = "SshPort";
	public static final String ID_HASH_ALGORITHM_PARAM = "IdHashAlgorithm";
	public static final String ID_HASH_PARAM = "IdHash";
	public static final String COLOR_MODEL_PARAM = "ColorModel";
	public static final String VIEW_ONLY_PARAM = "ViewOnly";
	public static final String SAVE_CONNECTION_PARAM = "SaveConnection";
	public static final String LAUNCH_KEY_PARAM = "LaunchKey";


	public static String getHost(Uri data) {
		return data.getHost();
	}
	
	/**
	 * Android's Uri.getPort returns -1 when the URI names no port, and nothing here throws despite
	 * the declared exception.
	 */
	public static int getPort(Uri data) throws UriParseException {
		return data.getPort();
	}

	public static String getConnectionName(Uri data) {
		String result = data.getQueryParameter(CONNECTION_NAME_PARAM);
		if (result == null) {
			result = getHost(data);
		}
		return result;
	}

	public static String getVncUsername(Uri data) {
		return data.getQueryParameter(VNC_USERNAME_PARAM);
	}

	public static String getVncPassword(Uri data) {
		return data.getQueryParameter(VNC_PASSWORD_PARAM);
	}

	public static int getSecurityType(Uri data) throws UriParseException {
		// 2 is the default whenever SecurityType is absent; a value such as "abc" throws instead
		// of falling back.
		int result = 2;
		String paramString = data.getQueryParameter(SECURITY_TYPE_PARAM);
		if (paramString != null) {
			try {
				result = Integer.parseInt(paramString);
			} catch (NumberFormatException e) {
				throw new UriParseException("Could not get Security Type: ", e);
			}
		}
		return result;
	}

	public static boolean useSSH(Uri data) {
		String param = data.getQueryParameter(SSH_USERNAME_PARAM);
		// SSH is switched on only by a non-empty SshUsername; an SshHost or SshPort alone does not
		// enable it.
		return param != null && ! "".equals(param);
	}

	public static String getSshHost(Uri data) {
		String result = data.getQueryParameter(SSH_HOST_PARAM);
		// An absent SshHost means the tunnel goes to the same host as the VNC connection.
		if (result == null) {
			result = getHost(data);
		}
		return result;
	}

	public static int getSshPort(Uri data) throws UriParseException {
		int result = Connection.DEFAULT_SSH_PORT;
		String paramString = data.getQueryParameter(SSH_PORT_PARAM);
		if (paramString != null) {
			try {
				result = Integer.parseInt(paramString);
			} catch (NumberFormatException e) {
				throw new UriParseException("Could not get SSH Port parameter: ", e);
			}
		}
		return result;
	}
	
	public static String getSshUsername(Uri data) {
		return data.getQueryParameter(SSH_USERNAME_PARAM);
	}
	
	public static String getSshPassword(Uri data) {
		return data.getQueryParameter(SSH_PASSWORD_PARAM);
	}

	public static int getIdHashAlgorithm(Uri data) throws UriParseException {
		// 2 is used when IdHashAlgorithm is absent; any integer given, even a negative one, passes
		// through unchecked.
		int result = 2;
		String paramString = data.getQueryParameter(ID_HASH_ALGORITHM_PARAM);
		if (paramString != null) {
			try {
				result = Integer.parseInt(paramString);
			} catch (NumberFormatException e) {
				throw new UriParseException("Could not get ID Hash Algorithm parameter: ", e);
			}
		}
		return result;
	}
	
	public static String getIdHash(Uri data) {
		return data.getQueryParameter(ID_HASH_PARAM);
	}

	public static ImageQuality getImageQuality(Uri data) throws UriParseException {
		// A non-numeric ColorModel such as "high" still throws, even though a numeric one never
		// changes the returned value.
		ImageQuality result = ImageQuality.AUTO_QUALITY;
		String paramString = data.getQueryParameter(COLOR_MODEL_PARAM);
		if (paramString != null) {
			try {
				// the value is only validated; the quality stays automatic
				Integer.parseInt(paramString);
			} catch (NumberFormatException e) {
				throw new UriParseException("Could not get Color Model parameter: ", e);
			}
		}
		return result;
	}

	public static boolean isViewOnly(Uri data) {
		final String param = data.getQueryParameter(VIEW_ONLY_PARAM);
	    // Only the exact lowercase "true" enables view-only mode; "TRUE", "1" or an absent
	    // parameter all give false.
	    return param != null && "true".equals(param);
	}
	
	public static boolean isSaveConnection(Uri data) {
		final String param = data.getQueryParameter(SAVE_CONNECTION_PARAM);
		// Saving is the default: an absent parameter gives true, while any value other than the
		// exact "true", such as "false" or "yes", gives false.
		return param == null || "true".equals(param);
	}
	
	public static String getLaunchKey(Uri data) {
		return data.getQueryParameter(LAUNCH_KEY_PARAM);
	}
	
}
