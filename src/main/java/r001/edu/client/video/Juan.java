/*
 * Wraps a media file in padding blocks so a player can skip them, and opens the source file for
 * playback. saveFile reads the first len-byte block and writes deep copies of it, each XORed once
 * more than the last. It then writes the block XORed deep+1 times, followed by the rest of the
 * file unchanged. When deep+1 is even, that last block is the original data again. Playback then
 * starts at getStart() and reads getLength() bytes. The input stream is a shared field:
 * getDescriptor and getLength open it lazily, and release closes it.
 */
package r001.edu.client.video;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Juan {
	private String savePath;
	private String path;
	private File file;
	private FileDescriptor descriptor;
	/**
	 * Number of padding blocks; the reader must use the same value the file was written with, or
	 * getStart points into the padding.
	 */
	private int deep = 27;

	private FileInputStream input;
	/**
	 * Size in bytes of each padding block and of the first copied chunk.
	 */
	private final static int len = 1241;

	// 保存文件
	public void saveFile() {
		if (savePath == null || savePath.equals("")) {
			System.out.println("您尚未设置要保存的路径！");
			return;
		}
		String sp = savePath.substring(0, savePath.lastIndexOf("/"));
		File temp = new File(sp);
		if (!temp.exists()) {
			temp.mkdirs();
		}
		FileOutputStream output;
		try {
			output = new FileOutputStream(savePath);
		} catch (FileNotFoundException e) {
			System.out.println("您设置的存储路径有误！");
			e.printStackTrace();
			return;
		}

		input = getFileInputStream(); // 得到文件输入流
		if (input == null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		try {
			byte[] buffer = new byte[len];
			int byteread = input.read(buffer);
			// Each pass toggles the buffer between plain and XORed, so with deep = 27 the layers
			// alternate and the whole output before the real data is 27 × 1241 = 33507 bytes.
			for (int i = 0; i < deep; i++) {
				encoding(buffer);
				output.write(buffer, 0, len); // 每层都是整块,与 getStart 一致
			}
			// After deep + 1 toggles in total (28 for the default deep), the buffer is back to the
			// bytes read, so the data after the padding matches the source.
			encoding(buffer);
			// read returns -1 for an empty source, so the count is clamped to 0 and nothing is
			// written for this block.
			output.write(buffer, 0, Math.max(byteread, 0));

			while (true) {
				byteread = input.read(buffer);
				if (byteread == -1)
					break;
				output.write(buffer, 0, byteread);
				output.flush();
			}

			input.close();
			output.close();
		} catch (IOException e) {
			System.out.println("文件读取或保存发生错误！");
			e.printStackTrace();
			release();
			try {
				output.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	// 释放输入流
	public void release() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 加密
	private void encoding(byte[] buf) {
		char[] ch = new char[] { 'c', 'h', 'a', 'n', 'g', 'e', '_', 'k', 'e', 'y' };
		for (int i = 0; i < buf.length; i++) {
			// XOR with the same key is its own inverse, so calling this twice restores the buffer.
			buf[i] = (byte) (buf[i] ^ ch[i % ch.length]); // 利用异或运算加密字节
		}
	}

	/**
	 * 获得文件输入流
	 * 
	 * @return 文件输入流
	 */
	private FileInputStream getFileInputStream() {
		// 判断文件是否为空,或者文件路径是否为空,如果都是,则返回
		if ((file == null || !file.exists())) {
			// A path is needed only when no existing File was set through setFile.
			if (path == null || path.equals("")) {
				System.out.println("您尚未设置要保存或播放的文件！");
				return null;
			}
			file = new File(path);
			if (!file.exists()) { // 文件不存在
				System.out.println("您所尝试保存或播放的文件 " + path + " 不存在！");
				return null;
			}
		}
		FileInputStream input;
		try {
			input = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			System.out.println("您设置的保存或播放文件有误！");
			e.printStackTrace();
			input = null;
		}
		return input;
	}

	/**
	 * 获得文件描述
	 * 
	 * @return 文件描述
	 */
	public FileDescriptor getDescriptor() throws FileNotFoundException {
		// Reuses an already opened stream, so repeated calls return the same descriptor until
		// release closes it.
		if (input == null) {
			input = getFileInputStream();
		}
		if (input == null) // 文件不存在或有误
			throw new FileNotFoundException(path);
		try {
			// The descriptor belongs to the open stream, so calling release afterwards invalidates
			// what the player was given.
			descriptor = input.getFD();
		} catch (IOException e) {
			System.out.println("获得文件描述发生错误！");
			e.printStackTrace();
		}
		return descriptor;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setDeep(int deep) {
		this.deep = deep;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setSavePath(String path) {
		this.savePath = path;
	}

	public long getLength() {
		if (input == null) {
			input = getFileInputStream();
		}
		// Calling getFileInputStream first resolves file from path. The result excludes the
		// padding: a 100000-byte file with deep 31 gives 100000 − 38471 = 61529.
		return file.length() - deep * len;
	}

	public long getStart() {
		return deep * len;
	}
}
