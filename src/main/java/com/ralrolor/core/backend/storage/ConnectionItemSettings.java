/*
 * Holds one saved remote connection's settings as a value object that ConnectionsDBAdapter builds
 * from rows and writes back to its connections table. Three constructors fill different subsets of
 * the fields: the two shorter ones leave id, description and cursor position null, and the longest
 * takes every stored column. After construction only the thumbnail, encoder, SSH password and SSH
 * usage can be changed through setters, plus the two public SSH name fields, which can be assigned
 * directly.
 */
package com.ralrolor.core.backend.storage;

import android.graphics.Bitmap;

import com.ralrolor.core.backend.connection.ImageQuality;
import com.ralrolor.rfb.encoding.EncodingType;

public class ConnectionItemSettings {
    /**
     * Kept only in memory: neither the constructors nor the adapter set it, so it is null for
     * every object loaded from the database until setThumbnail is called.
     */
    private Bitmap thumbnail = null;
    /**
     * Row id as text; the shorter constructors leave it null, and the adapter's save then finds no
     * row with it and inserts a new one.
     */
    private String id;
	private String host;
	private int port;
	private String password;
	private int mode;
	private String name;
	private String description;
	private int encoder;
	private boolean copyRect;
	private ImageQuality imageQuality;
	private CursorPosition cursorPosition;
	private boolean useSsh;
	/**
	 * Public and mutable, unlike the other SSH fields, so callers can change the SSH user and host
	 * directly without a setter.
	 */
	public String sshUserName;
	public String sshHostName;
	private int sshPortNumber;
	private String sshPassword;
	private String fingerPrint;

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

    /**
     * Assigns nothing else, so password, id, description, fingerprint and cursor position stay
     * null, the encoder stays 0 and copyRect stays false.
     */
    public ConnectionItemSettings(String host, int port, ImageQuality imageQuality, int mode, String name,
                                  String sshUserName, String sshHostName, int sshPortNumber, String sshPassword, boolean useSsh) {
        this.host = host;
        this.port = port;
        this.imageQuality = imageQuality;
        this.mode = mode;
        this.name = name;
        this.sshUserName = sshUserName;
        this.sshHostName = sshHostName;
        this.sshPortNumber = sshPortNumber;
        this.sshPassword = sshPassword;
        this.useSsh = useSsh;
    }

    /**
     * Like the shorter form but also takes password and fingerprint, and sets the values a new row
     * needs: the TIGHT encoding id as encoder and copy rect on.
     */
    public ConnectionItemSettings(String host, int port, ImageQuality imageQuality, int mode, String name, String password,
                                  String sshUserName, String sshHostName, int sshPortNumber, String sshPassword, String fingerPrint, boolean useSsh) {
        this.host = host;
        this.port = port;
        this.imageQuality = imageQuality;
        this.mode = mode;
        this.name = name;
        this.password = password;
        this.sshUserName = sshUserName;
        this.sshHostName = sshHostName;
        this.sshPortNumber = sshPortNumber;
        this.sshPassword = sshPassword;
        this.fingerPrint = fingerPrint;
        this.useSsh = useSsh;
		this.encoder = EncodingType.TIGHT.getId();
		this.copyRect = true;
	}

    /**
     * Full form used when a row is loaded: every stored column is passed in and nothing is
     * defaulted.
     */
    public ConnectionItemSettings(String id, String host, int port, int encoder, boolean copyRect,
								  ImageQuality imageQuality, String description, int mode, String name, String password,
								  CursorPosition cursorPosition, boolean useSsh, String sshUserName, String sshHostName,
								  int sshPortNumber, String sshPassword, String fingerPrint) {
		this.id = id;
		this.host = host;
		this.port = port;
		this.encoder = encoder;
		this.copyRect = copyRect;
		this.imageQuality = imageQuality;
		this.description = description;
		this.mode = mode;
		this.name = name;
		this.password = password;
		this.cursorPosition = cursorPosition;
		this.useSsh = useSsh;
		this.sshUserName = sshUserName;
		this.sshHostName = sshHostName;
		this.sshPortNumber = sshPortNumber;
		this.sshPassword = sshPassword;
		this.fingerPrint = fingerPrint;
	}

	public String getId() {
		return id;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void setEncoder(int encoder) {
		this.encoder = encoder;
	}

	public int getEncoder() {
		return encoder;
	}

	public boolean isCopyRect() {
		return copyRect;
	}

	public ImageQuality getImageQuality() {
		return imageQuality;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public int getMode() {
		return mode;
	}

	public String getPassword() {
		return password;
	}

	public CursorPosition getCursorPosition() {
		return cursorPosition;
	}

	public String getSshUserName() {
		return sshUserName;
	}

	public String getSshHostName() {
		return sshHostName;
	}

	public int getSshPortNumber() {
		return sshPortNumber;
	}

	public String getSshPassword() {
		return sshPassword;
	}

	public void setSshPassword(String sshPassword) {
		this.sshPassword = sshPassword;
	}

	public String getFingerPrint() {
		return fingerPrint;
	}

	public boolean isUseSsh() {
		return useSsh;
	}

	public void setUseSsh(boolean useSsh) {
		this.useSsh = useSsh;
	}
}
