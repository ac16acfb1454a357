/*
 * Resumes downloading a URL into a local file. The constructor asks the server for the content
 * length and picks a start offset one buffer before the end of the existing file. run() then sends
 * a Range request from that offset and writes each block in place, so the constructor must finish
 * before run() is called. run() stops on stop(), on reaching the end, or when the file is deleted,
 * and records either finished or a failure code that callers poll through the getters.
 */
package r001.edu.client.dao;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件下载线程
 * 
 */
public class FileDownloadThread {
	/**
	 * Also the number of bytes fetched again on resume, so the last block, which may be partial,
	 * is rewritten.
	 */
	private static final int BUFFER_SIZE = 1024; // 数据块大小
	private String path; // 下载路径
	private File file; // 下载到本地的文件
	/**
	 * Write offset. It advances by each block written, so it ends at the byte count reached when
	 * run() returns.
	 */
	private long curPosition; // 当前下载的位置
	/**
	 * Server-reported length, -1 when the server gives none, and left at 0 if the length request
	 * throws.
	 */
	private long endPosition; // 下载结束的位置
	private boolean finished = false;
	/**
	 * volatile so a stop() from another thread is seen on the loop's next check.
	 */
	private volatile boolean stop=false;//判断是否被关闭
	
	/**
	 * 0 until a failure is recorded; the codes are listed on getFlag.
	 */
	int flag;
	public FileDownloadThread (String path, File file) {
		this.path = path;
		this.file = file;

		// Example: an existing 5000-byte file gives 3976; a new empty file gives -1024, which is
		// clamped below.
		curPosition = file.length()-BUFFER_SIZE;

		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			endPosition = conn.getContentLength();
			conn.disconnect();
			// Unknown length returns early with the network code, skipping the adjustment below.
			if(-1==endPosition){
				flag=3;
				return;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        // A complete file, such as 3000 of 3000 bytes (1976 + 1024 = 3000), jumps to the end so
        // run() transfers nothing.
        if (curPosition+BUFFER_SIZE==endPosition) {
            curPosition = endPosition;
        }else if(curPosition<0){
        	curPosition=0;
        }
		
	}

	public void run () {
		BufferedInputStream bis = null;
		RandomAccessFile fos = null;
		byte[] buf = new byte[BUFFER_SIZE];
		URLConnection conn = null;
		try {
			URL url = new URL(path);
			conn = url.openConnection();
			conn.setAllowUserInteraction(true);
			// 设置当前线程下载的起点，终点
			conn.setRequestProperty("Range", "bytes=" + curPosition + "-" + endPosition);
			// 使用java中的RandomAccessFile 对文件进行随机读写操作
			fos = new RandomAccessFile(file, "rw");
			// 设置开始写文件的位置
			fos.seek(curPosition);

			// The write position is already seeked, so each received byte lands at its own offset
			// in the file.
			bis = new BufferedInputStream(conn.getInputStream());
			// 开始循环以流的形式读写文件
			while (!stop&&curPosition < endPosition&&file.exists()) {
				int len;
				try {
					// A read may return fewer than BUFFER_SIZE bytes; only len bytes are written
					// and counted.
					len = bis.read(buf, 0, BUFFER_SIZE);
					if (len==-1) {
						break;
					}
				} catch (IOException e) {
					flag=3;
					break;
				}
				fos.write(buf, 0, len);
				curPosition = curPosition + len;
			} 
			// Compares the real file size, so a stopped or broken transfer leaves finished false.
			if (file.length()==endPosition) {
				finished=true;
			}
        } catch (OutOfMemoryError e) {
        	// Code 2 is for running out of memory.
        	flag=2;
			e.printStackTrace();
        } catch (IOException e) {
        	// A flag of 3 keeps its network meaning. Otherwise the failure is put down to storage
        	// when it is no longer mounted, and to the network while it still is.
        	if(flag!=3){
        		String state = Environment.getExternalStorageState();
        		if(!state.equals(Environment.MEDIA_MOUNTED)){
        			flag=1;
        		}else{
        			flag=3;
        		}
        	}
			e.printStackTrace();
		}finally {

			// Both streams are closed whatever path ended the loop.
			try {
				if (null != bis) {
					bis.close();
				}
				if (null != fos) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 下载是否完成
	 * 
	 * @return
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * 已经下载的内容大小
	 * 
	 * @return 本地文件的当前大小
	 */
	public long getDownloadSize() {
		// Reads the file size rather than curPosition, so bytes from earlier runs are included.
		return file.length();
	}
	/**
	 * 获得下载文件大小
	 * @return
	 */
	public long getFileSize(){
		return endPosition;
	}
	/**
     * 结束下载线程
     */
	public void stop(){
		// Takes effect only at the next loop check; a read already blocked continues until it
		// returns.
		stop=true;
	}
	/**
     * 判断该线程是否停止
     */
	public boolean isStop(){
		return stop;
	}
	/**
     * 判断下载成功与否
     * 1 代表sd卡被移出
     * 2 代表内存不足
     * 3 网络连接超时或断开连接
     */
	public int getFlag(){
		return flag;
	}
}
