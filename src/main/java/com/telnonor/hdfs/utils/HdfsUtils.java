/*
 * Static helpers over one shared Hadoop FileSystem, opened lazily on the primary URI and
 * replaceable by the backup through switchToBackUpFileFileSystem; later calls use whichever is
 * current.
 */
package com.telnonor.hdfs.utils;

import java.io.IOException;
import java.net.URI;
import java.util.ResourceBundle;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HDFS 操作工具类。文件系统地址取自 daqConfig：hdfs.uri（主），hdfs.backup.uri（备用，见 switchToBackUpFileFileSystem）。
 */
public class HdfsUtils {
	private static Logger log = LoggerFactory.getLogger(HdfsUtils.class);

	private static final String HDFS_URI;
	private static final String HDFS_BACKUP_URI;

	/**
	 * volatile, so both the double-checked lazy open and a switch made on another thread are seen
	 * by all callers.
	 */
	private static volatile FileSystem fileSystem;

	static {
		// A missing key makes class initialisation fail, so both keys must exist even if the
		// backup is never used.
		ResourceBundle bundle = ResourceBundle.getBundle("daqConfig");
		HDFS_URI = bundle.getString("hdfs.uri").trim();
		HDFS_BACKUP_URI = bundle.getString("hdfs.backup.uri").trim();
	}

	private static FileSystem getFileSystem() throws IOException {
		if (fileSystem == null) {
			synchronized (HdfsUtils.class) {
				if (fileSystem == null) {
					fileSystem = open(HDFS_URI);
				}
			}
		}
		return fileSystem;
	}

	private static FileSystem open(String uri) throws IOException {
		log.info("连接HDFS：{}", uri);
		return FileSystem.get(URI.create(uri), new Configuration());
	}

	/**
	 * 主节点不可用时切换到备用文件系统
	 */
	public static synchronized void switchToBackUpFileFileSystem() throws IOException {
		log.warn("切换到备用HDFS：{}", HDFS_BACKUP_URI);
		fileSystem = open(HDFS_BACKUP_URI);
	}

	/**
	 * 创建目录（含上级目录）
	 */
	public static boolean mkdir(String dir) throws IOException {
		return getFileSystem().mkdirs(new Path(dir));
	}

	/**
	 * 创建文件（已存在则覆盖），返回写入流
	 */
	public static FSDataOutputStream createHDFSFile(String file) throws IOException {
		// Overwrites an existing file; the caller owns the returned stream and must close it for
		// the data to be complete.
		return getFileSystem().create(new Path(file), true);
	}

	/**
	 * 删除文件
	 */
	public static boolean deleteHDFSFile(String file) throws IOException {
		// Non-recursive: a non-empty directory makes the call fail instead of being removed.
		return getFileSystem().delete(new Path(file), false);
	}
}
