/*
 * Saves network streams as files under external storage at the "/tornenia/" base plus a folder,
 * each named by StringHandle.getcode(). On success the store methods return "folder/name", which
 * getFileStream and deleteFile accept and prefix with the same base. Storage availability is read
 * once when the object is built, so any later change is not seen. deleteRAMFile works instead
 * under the internal address given by StringHandle.getRAMAddress.
 */
package r001.edu.client.dao;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 处理文件
 * 
 */
public class FileHandler {
	// 文件存放路径(在sd卡中)
	public static final String Path = "/tornenia/";

	private Context context;
	// sd卡路径
	private String SDPATH;
	// 内部存储空间路径
	private String FILESPATH;
	/**
	 * Set once in the constructor; the read and store methods do nothing when it is false.
	 */
	private boolean hasSD = false;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public FileHandler(Context context) {
		this.context = context;
		String sdStatus = Environment.getExternalStorageState();

		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			this.hasSD = true;
		}
		SDPATH = Environment.getExternalStorageDirectory().getPath();
		FILESPATH = this.context.getFilesDir().getPath();
	}

	/**
	 * 将文件存到sd卡指定文件夹下
	 *
	 * @param inputStream
	 *            (与网络交互得到的文件输入流)
	 * @return (文件夹与保存结果拼成的路径)
	 */
	public String storeWithExtension(String folder,
			InputStream inputStream, String filename) {
		// Files go under external storage, then "/tornenia/", then the given folder. The name is a
		// generated code plus the extension of filename.
		String savePath = SDPATH + Path + folder;
		File targetFile = null;
		String filenameReturned = null;
		// Without storage, null is returned and the stream is not read.
		if (hasSD) {
			File dir = new File(savePath);
			if (!dir.exists()) { // 如果该文件夹不存在
				dir.mkdirs();// 创建文件夹
			}
			// "a.b.mp4" keeps ".mp4"; a name with no dot makes substring throw.
			filenameReturned = StringHandle.getcode()
					+ filename.substring(filename.lastIndexOf("."));
			targetFile = new File(savePath + "/" + filenameReturned);
			OutputStream outputStream = null;
			try {
				targetFile.createNewFile();
				outputStream = new FileOutputStream(targetFile);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);// 写入到文件（缓存）
				}
				outputStream.flush();
				// The relative path is returned only after the whole stream has been copied.
				filenameReturned = folder + "/" + filenameReturned;
			} catch (IOException e) {
				// On failure null is returned, and any partly written file stays on disk.
				filenameReturned = null;
				e.printStackTrace();
			} finally {
				// Only the output stream is closed; the input stream remains the caller's to
				// close.
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return filenameReturned;
	}

	/**
	 * 将文件存到sd卡指定文件下
	 *
	 * @param inputStream
	 *            (与网络交互得到的文件输入流)
	 * @return (保存成功返回相对路径,失败返回null)
	 */
	public String store(String folder,
			InputStream inputStream) {
		String savePath = SDPATH + Path + folder;
		File targetFile = null;
		String filenameReturned = null;
		if (hasSD) {
			File dir = new File(savePath);
			if (!dir.exists()) { // 如果该文件夹不存在
				dir.mkdirs();// 创建文件夹
			}
			// Unlike storeWithExtension, the saved name has no extension.
			filenameReturned = StringHandle.getcode();
			targetFile = new File(savePath + "/" + filenameReturned);
			OutputStream outputStream = null;
			try {
				targetFile.createNewFile();
				outputStream = new FileOutputStream(targetFile);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);// 写入到文件（缓存）
				}
				outputStream.flush();
				filenameReturned = folder + "/" + filenameReturned;
			} catch (IOException e) {
				filenameReturned = null;
				e.printStackTrace();
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return filenameReturned;
	}

	/**
	 * 获取文件存储在sd卡指定路径下
	 * 
	 * @param file
	 * @return inputStream(文件输入流)
	 */
	public InputStream getFileStream(String file) {
		// Expects the relative path returned by store or storeWithExtension.
		file =  SDPATH + Path +file;
		InputStream in = null;
		// Returns null when storage was missing or the file does not exist; the caller closes any
		// returned stream.
		if (hasSD) {
			try {
				in = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				in = null;
				e.printStackTrace();
			}
		}
		return in;
	}

	/**
	 * 根据文件名删除存储在sd卡指定路径下的文件
	 * 
	 * @param path
	 */
	public void deleteFile(String path) {
		// Does not check hasSD, and the result of delete is ignored.
		path = SDPATH+ Path + path;
		File file = new File(path);
		if (file.exists())
			file.delete();
	}
	/**
	 * 根据文件名删除存储在存储空间指定路径下的文件
	 * 
	 * @param path
	 */
	public void deleteRAMFile(String path) {
		path = StringHandle.getRAMAddress(context)+"resource/"+path;
		File file = new File(path);
		if (file.exists())
			file.delete();
	}
}
