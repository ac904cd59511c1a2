/*
 * Static helpers that read a whole file or zip entry into a byte array, write a string to a file,
 * split paths, create and recursively delete folders, copy files and replace text line by line.
 * I/O errors are caught and printed, and show up only as a null, false or partial result.
 * changeContent writes through a temporary file and reuses copyFile, and mkdir and createFile rely
 * on rmdir.
 */
package eltario.houmate.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {
	
	/** 读取 zip file */
	public static byte[] read(ZipFile zipFile, String entryName) {
		
		byte[] b = null;
		
		InputStream inStream = null;
		ByteArrayOutputStream baos = null;
		
		// The first entry whose name equals entryName is read and the scan stops; no match or a
		// read error returns null, and entryName must not be null.
		Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
		ZipEntry entry;
		
		while (enumeration.hasMoreElements()) {
			entry = enumeration.nextElement();
			
			if (entryName.equals(entry.getName())) {
				
				baos = new ByteArrayOutputStream();
				
				try {
					inStream = zipFile.getInputStream(entry);
					
					int byteRead;
					
					while((byteRead = inStream.read()) != -1) {
						baos.write(byteRead);
					}
					
					b = baos.toByteArray();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				} finally {
					try {
						if (baos != null)
							baos.close();
						if (inStream != null)
							inStream.close();
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
			}
		}
		
		return b;
	}
	
	/** 读取 文件 */
	public static byte[] read(File file) {
		
		// Returns null when the file is missing or a read fails, never a partial array.
		byte[] rs = null;
		
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		
		try {
			baos = new ByteArrayOutputStream();
			fis = new FileInputStream(file);
			
			int byteRead;
			while ( (byteRead = fis.read()) != -1) {
				baos.write(byteRead);
			}
			
			rs = baos.toByteArray();
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
			try {
				if (baos != null)
					baos.close();
				if (fis != null)
					fis.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		
		return rs;
	}
	
	/** 文件数据写入 */
	public static void write(File file, String data) {
		FileOutputStream fos = null;
		
		// Null data leaves the file untouched; otherwise any existing content is replaced, not
		// appended to.
		if (data == null) {
			return;
		}
		
		try {
			fos = new FileOutputStream(file);
			// getBytes uses the platform default charset, so the bytes depend on the device
			// setting.
			fos.write(data.getBytes());
			fos.flush();
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
	}
	
	/** 根据文件的绝对路径获取文件名不包含扩展名 */
	public static String getFileName(String filePath) {
		String rs = null;
		
		// For example, "/a/b.txt" gives "b", "b" and "/a.d/b" give "b". A path ending in a separator
		// gives null.
		int idxSpe = filePath.lastIndexOf(File.separator);
		int idxDot = filePath.lastIndexOf(".");
		
		// Example "/x/a.tar.gz": the separator is at 2 and the last dot at 8, giving "a.tar"; a
		// leading dot as in "/.rc" gives an empty string.
		if (idxDot > idxSpe) {
			if (idxSpe < idxDot)
				rs = filePath.substring(idxSpe+1, idxDot);
		} else {
			if (!filePath.endsWith(File.separator))
				rs = filePath.substring(idxSpe+1);
		}
		
		return rs;
	}
	
	/** 根据文件的绝对路径获取文件名前缀 */
	public static String getFilePrefix(String filePath) {
		String rs = null;
		
		if (filePath != null) {
			
			// The last dot anywhere in the path counts, so "/a.d/b" gives "/a"; a null path gives
			// null.
			int idx = filePath.lastIndexOf(".");
			if (idx != -1) {
				rs = filePath.substring(0, idx);
			} else {
				rs = filePath;
			}
			
		}
		
		return rs;		
	}
	
	/** 根据文件的绝对路径获取文件名后缀 */
	public static String getFileSuffix(String filePath) {
		String rs = null;
		
		if (filePath != null) {
			
			int idx = filePath.lastIndexOf(".");
			if (idx != -1) {
				rs = filePath.substring(idx+1);
			} else {
				// No dot gives an empty string, not null; "/a.d/b" gives "d/b" because the dot in
				// the folder name counts.
				rs = "";
			}
			
		}
		
		return rs;		
	}
	
	/** 创建或读取 文件夹 */
	public static File mkdir(String folderPath, boolean isDeleteOld) {
		File file = new File(folderPath);
		
		if (file.isFile()) {
			file.delete();
		}
		
		if (file.isDirectory() && isDeleteOld) {
			rmdir(file);
		}
		
		// The File is returned whether or not mkdirs succeeds; an existing folder kept when
		// isDeleteOld is false keeps its contents.
		file.mkdirs();
		return file;
	}
	
	/** 删除文件夹 */
	public static void rmdir(File folder){
		
		// folder must be a readable directory: listFiles returns null otherwise, and files.length
		// would then throw.
		File[] files = folder.listFiles();
		
		for (int i=0; i<files.length; i++) {
			File tmp = files[i];
			
			if (tmp.isDirectory()) {
				rmdir(tmp);
			} else {
				tmp.delete();
			}
			
		}
		
		folder.delete();
	}
	
	/** 创建或读取 文件 */
	public static File createFile(String filePath, boolean isDeleteOld) {
		File file = new File(filePath);
		
		try {
			if (!file.exists()) {
				// A path with no parent component makes getParentFile return null, so filePath
				// needs at least one folder in it.
				file.getParentFile().mkdirs();
				file.createNewFile();
			} else {
				
				// An existing directory is removed and replaced by an empty file; an existing file
				// is recreated empty only when isDeleteOld is true.
				if (file.isDirectory()) {
					rmdir(file);
					file.createNewFile();
				} else if (isDeleteOld) {
					file.delete();
					file.createNewFile();
				}
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return file;
	}
	
	/** 拷贝文件 */
	public static void copyFile(File fSrc, File fDes) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		byte[] data = new byte[1024];
		
		try {
			fis = new FileInputStream(fSrc);
			// fDes is truncated on open, and data moves in 1 KB chunks, writing only the
			// readLength bytes each read returned.
			fos = new FileOutputStream(fDes);
			
			int readLength;
			
			while( (readLength = fis.read(data)) != -1) {
				fos.write(data, 0, readLength);
				fos.flush();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 
	 * @param fSrc 原文件句柄
	 * @param fDes 替换后文件路径， 如果为null则覆盖源文件
	 * @param key  查找 字串
	 * @param content 替换字串
	 */
	public static boolean changeContent(File fSrc, File fDes, String key, String content) {
		
		boolean rs = false;
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		BufferedReader br = null;
		
		File fTmp = null;
		
		try {
			fis = new FileInputStream(fSrc);
			// Set only after fSrc opens, so when fSrc is missing fTmp stays null, which the final
			// branch checks before deleting.
			fTmp = new File(fSrc.getAbsolutePath() + ".tmp");
			
			fos = new FileOutputStream(fTmp);
			br = new BufferedReader(new InputStreamReader(fis));
			
			String line = "";
			
			while ( (line=br.readLine()) != null) {
				// replace swaps every occurrence, and each line is rewritten ending in "\n", so
				// CRLF becomes LF and a last line without a newline gains one.
				if (line.contains(key)) {
					rs = true;
					line = line.replace(key, content);
				}
				
				fos.write((line+"\n").getBytes());
				fos.flush();
			}
			
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (br != null)
					br.close();
				if (fis != null)
					fis.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		
		if (rs) {
			// With no fDes the temp file takes fSrc's place by rename; otherwise it is copied to
			// fDes and fSrc is left as it was.
			if (fDes == null) {
				fSrc.delete();
				fTmp.renameTo(fSrc);
			} else {
				copyFile(fTmp, fDes);
				fTmp.delete();
			}
		} else if (fTmp != null) {
			// 未替换时不保留临时文件
			fTmp.delete();
		}
		
		return rs;
	}
	
	/** 删除文件 */
	public static boolean deleteFile(String filePath) {
		return deleteFile(new File(filePath));
	}
	
	/** 删除文件 */
	public static boolean deleteFile(File file) {
		return file.delete();
	}

}
