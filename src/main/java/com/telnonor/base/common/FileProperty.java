/*
 * Pairs a file name with its absolute path; only the path can change, and toString returns the
 * path so log output shows where the file is.
 */
package com.telnonor.base.common;

/**
 * 本地文件属性：文件名及绝对路径（FileTools.listFile 的结果）。
 */
public class FileProperty {
	/** 文件名 */
	private String fileName;
	/** 绝对路径；解压后可改为解压出的文件 */
	private String absolutePath;

	public FileProperty(String fileName, String absolutePath) {
		this.fileName = fileName;
		this.absolutePath = absolutePath;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	/**
	 * Replaces only the path; fileName keeps its original value, so the two may then name
	 * different files.
	 */
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	@Override
	public String toString() {
		return absolutePath;
	}
}
