/*
 * Lists files under a directory, moves single files between directories, and opens files as text
 * readers after judging whether their bytes are UTF-8 or GBK. Each reader method opens the file
 * twice. detectCharset consumes and closes one stream to choose the charset, then a fresh stream
 * is wrapped in the returned reader, which the caller must close. analyseFileToBufferedReader
 * decompresses by suffix before both steps, so detection sees decompressed bytes.
 */
package com.telnonor.base.utils;

import com.telnonor.base.common.FileProperty;
import com.telnonor.daq.utils.UncompressInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地文件工具类：列出目录文件、移动文件、按文件编码打开文件。
 */
public class FileTools {
	private static Logger log = LoggerFactory.getLogger(FileTools.class);

	/** 判断文件编码时读取的字节数 */
	private static final int DETECT_SIZE = 8192;

	private static final Charset GBK = Charset.forName("GBK");

	/**
	 * 列出目录下的文件（按文件名排序）。
	 * 
	 * @param path 目录
	 * @param level 向下进入子目录的层数，0 表示只列出该目录本身的文件
	 * @return 文件列表；目录不存在时为空列表
	 */
	public static List<FileProperty> listFile(String path, int level) {
		List<FileProperty> result = new ArrayList<FileProperty>();
		File dir = new File(path);
		// A missing path and a path naming a regular file both give an empty list plus a warning.
		if (!dir.isDirectory()) {
			log.warn("目录不存在：{}", path);
			return result;
		}
		listFile(dir, level, result);
		return result;
	}

	private static void listFile(File dir, int level, List<FileProperty> result) {
		File[] files = dir.listFiles();
		// listFiles returns null on an I/O error, and that directory is then skipped without
		// notice.
		if (files == null) {
			return;
		}
		// Sorting by pathname interleaves files and subdirectories, so a subdirectory's files
		// appear where its name sorts.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile()) {
				result.add(new FileProperty(file.getName(), file.getAbsolutePath()));
			} else if (file.isDirectory() && level > 0) {
				listFile(file, level - 1, result);
			}
		}
	}

	/**
	 * 把 srcPath 目录下的文件 fileName 移到 destPath 目录（目录不存在则创建），出错时只记录日志。
	 * 
	 * @param overwrite 目标已存在时是否覆盖；不覆盖时不移动
	 * @return 是否已移动
	 */
	public static boolean moveFile(String srcPath, String destPath, String fileName, boolean overwrite) {
		try {
			moveAll(srcPath, destPath, fileName, overwrite);
			return true;
		} catch (IOException e) {
			log.error("移动文件" + fileName + "从" + srcPath + "到" + destPath + "出错", e);
			return false;
		}
	}

	/**
	 * 把 srcPath 目录下的文件 fileName 移到 destPath 目录（目录不存在则创建），出错时抛出异常。
	 * 
	 * @param overwrite 目标已存在时是否覆盖
	 */
	public static void moveAll(String srcPath, String destPath, String fileName, boolean overwrite) throws IOException {
		File src = new File(srcPath, fileName);
		File destDir = new File(destPath);
		// Missing parent directories are created before the source is touched; failure aborts
		// before any move.
		if (!destDir.isDirectory() && !destDir.mkdirs()) {
			throw new IOException("无法创建目录：" + destPath);
		}
		File dest = new File(destDir, fileName);
		if (overwrite) {
			Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.move(src.toPath(), dest.toPath());
		}
		log.info("移动文件{}到{}", src.getAbsolutePath(), dest.getAbsolutePath());
	}

	/**
	 * 按文件编码打开文件：UTF-8 编码的文件按 UTF-8 读取，否则按 GBK 读取。
	 */
	public static BufferedReader toBufferedReaderByFileCode(FileProperty fileProperty) throws IOException {
		String path = fileProperty.getAbsolutePath();
		// Bytes are read as stored, with no decompression; a second stream is opened because
		// detectCharset closed the first.
		Charset charset = detectCharset(new FileInputStream(path));
		return new BufferedReader(new InputStreamReader(new FileInputStream(path), charset));
	}

	/**
	 * 按文件类型打开文件：.gz 边读边 gunzip，.Z 边读边解压，其余直接读取；编码判断同 toBufferedReaderByFileCode。
	 */
	public static BufferedReader analyseFileToBufferedReader(FileProperty fileProperty) throws IOException {
		String path = fileProperty.getAbsolutePath();
		Charset charset = detectCharset(open(path));
		return new BufferedReader(new InputStreamReader(open(path), charset));
	}

	private static InputStream open(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			if (path.endsWith(".gz")) {
				return new GZIPInputStream(in);
			} else if (path.endsWith(".Z")) {
				return new UncompressInputStream(in);
			}
			return in;
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	/**
	 * 判断编码：从第一个非 ASCII 字节起再读 DETECT_SIZE 字节，均为合法 UTF-8（或全是 ASCII）即为 UTF-8，否则为 GBK。读完即关闭流。
	 */
	private static Charset detectCharset(InputStream in) throws IOException {
		try {
			CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT);
			byte[] buf = new byte[DETECT_SIZE];
			// The extra room holds the few bytes of a multi-byte sequence left undecoded from the
			// previous chunk.
			ByteBuffer bytes = ByteBuffer.allocate(DETECT_SIZE + 8);
			CharBuffer chars = CharBuffer.allocate(DETECT_SIZE + 8);
			// 是否已读到非 ASCII 字节，以及其后已检查的字节数
			boolean seen = false;
			long after = 0;
			int n;
			while ((n = in.read(buf)) >= 0) {
				bytes.put(buf, 0, n);
				bytes.flip();
				// endOfInput false lets a character split across reads wait for the next chunk;
				// any malformed sequence means GBK at once.
				if (decoder.decode(bytes, chars, false).isError()) {
					return GBK;
				}
				// compact moves the undecoded tail to the front for the next round; decoded
				// characters are discarded since only validity matters.
				bytes.compact();
				chars.clear();
				if (seen) {
					after += n;
				} else {
					for (int i = 0; i < n; i++) {
						if (buf[i] < 0) {
							seen = true;
							// Counting starts at the first non-ASCII byte: at index 100 of an
							// 8192-byte chunk this gives 8092, and the next full chunk raises it
							// to 16284, so UTF-8 is returned.
							after = n - i;
							break;
						}
					}
				}
				if (seen && after >= DETECT_SIZE) {
					return StandardCharsets.UTF_8;
				}
			}
			// At end of stream a leftover incomplete sequence counts as malformed and gives GBK;
			// an empty or all-ASCII file gives UTF-8.
			bytes.flip();
			return decoder.decode(bytes, chars, true).isError() ? GBK : StandardCharsets.UTF_8;
		} finally {
			in.close();
		}
	}
}
