/*
 * Fetches a JSON index of file metadata and then single files over HTTP into the activity's
 * private files directory, exposing every operation as a static entry point that takes an activity
 * and an argument string and returns a String. download_init must run first because it creates the
 * metadata map that the info getters and both workers read. The info, base URL and file name
 * setters configure the targets, then download_exec_file_info or download_exec starts a worker
 * thread and the caller polls the status, error and progress getters. The workers report back only
 * through the shared static fields. A file is written to its name plus ".temp", resumed from that
 * file's length with a Range request, checked against the index CRC, and only then renamed to its
 * final name.
 */
package com.welrovo.artemis;

import android.app.NativeActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller shares one metadata map, one info fetch and one file
 * download at a time.
 */
public class Downloader {
	private static final boolean DEBUG_FLAG = false;
	private static final String LOG_TAG = "Downloader";

	/**
	 * The length of a partial file with this suffix is the offset a later download resumes from.
	 */
	private static final String TEMP_FILE_EXT = ".temp";

	/**
	 * Both timeouts are multiplied by 1000 inside the thread classes because HttpURLConnection
	 * takes milliseconds.
	 */
	private static final int TIMEOUT_DOWNLOAD_FILE_INFO = 30;  // seconds
	private static final int TIMEOUT_DOWNLOAD_FILE = 30;       // seconds
	
	// 戻り値 (DLSTATUS)
	private static final int DL_STATUS_INIT = 0;
	/**
	 * The entry points reset the status to INIT before starting a worker, and the worker later
	 * sets SUCCESS or ERROR, so a poller sees INIT while work is in progress.
	 */
	private static final int DL_STATUS_SUCCESS = 1;
	private static final int DL_STATUS_ERROR = -1;

	// 戻り値 (DLERROR)
	private static final int DL_ERROR_NONE              = 0;  // なし
	/**
	 * Each failure site also records its own negative code through SetDownloadErrorCode, so a
	 * category such as FAILED_IO can be traced back to the step that set it.
	 */
	private static final int DL_ERROR_FAILED_CONNECT    = 1;  // ダウンロードの接続失敗
	private static final int DL_ERROR_NOT_ENOUGH_SPACE  = 2;  // 記録領域の空き不足
	private static final int DL_ERROR_NOT_MATCHED_CRC   = 3;  // CRC不一致
	private static final int DL_ERROR_FAILED_IO         = 4;  // ファイルIOエラー
	private static final int DL_ERROR_FAILED_ACCESS     = 5;  // サーバ接続失敗
	private static final int DL_ERROR_OTHER             = 6;  // その他

	// ファイル情報JSONのキー
	private static final String FILE_INFO_KEY_VERSION = "version";
	/**
	 * Each top-level key of the index is a file name whose object holds these fields; crc is
	 * compared as an uppercase hex string without leading zeros, so a value of 0x0000ABCD must be
	 * listed as "ABCD".
	 */
	private static final String FILE_INFO_KEY_SIZE = "size";
	private static final String FILE_INFO_KEY_CRC = "crc";

	/**
	 * The volatile progress and status fields are written by a worker thread and read by the
	 * polling getters on the caller's thread.
	 */
	private static volatile long _byteTotal;
	private static volatile long _byteLoaded;
	/**
	 * Only download_exec_file_info resets this to zero, so it keeps adding up across later
	 * download_exec calls.
	 */
	private static volatile long _byteReceived;
	private static volatile int _downloadStatus;
	private static volatile int _downloadError;
	private static volatile int _downloadErrorCode;
	private static volatile double _downloadFilePercent;
	/**
	 * These configuration strings are set before a worker is started, and the worker reads them at
	 * the start of its run.
	 */
	private static String _fileInfoURL;
	private static String _baseURL;
	private static String _fileName;
	/**
	 * The previous name and the running CRC let a resumed download of the same file go on from the
	 * in-memory checksum without rereading the temp file.
	 */
	private static String _prevFileName;
	private static CRC32 _fileCrc;
	/**
	 * Created by download_init and set to null by download_exit; getFileInfo and updateFileInfoMap
	 * dereference it directly.
	 */
	private static Map<String, FileInfo> _fileInfoMap;

	private static DownloadFileInfoThread _downloadFileInfoThread;
	private static DownloadThread _downloadThread;

	private static void SetFileInfoURL( String url )
	{
		_fileInfoURL = url;
	}

	private static String GetFileInfoURL()
	{
		return _fileInfoURL;
	}

	private static void SetBaseURL( String url )
	{
		_baseURL = url;
	}

	private static String GetBaseURL()
	{
		return _baseURL;
	}

	private static void SetFileName( String fileName )
	{
		_fileName = fileName;
	}
	
	private static String GetFileName()
	{
		return _fileName;
	}

	private static void SetPrevFileName( String name )
	{
		_prevFileName = name;
	}
	
	private static String GetPrevFileName()
	{
		return _prevFileName;
	}

	private static void SetDownloadStatus( int status )
	{
		_downloadStatus = status;
	}
	
	private static int GetDownloadStatus()
	{
		return _downloadStatus;
	}
	
	/**
	 * Keeps the first error reported: once the value is nonzero, only DL_ERROR_NONE can replace
	 * it. For example, FAILED_IO followed by OTHER leaves FAILED_IO, which is why the entry points
	 * clear it before each run.
	 */
	private static void SetDownloadError( int error )
	{
		if ( _downloadError == DL_ERROR_NONE || error == DL_ERROR_NONE ) {
			_downloadError = error;
		}
	}
	
	private static int GetDownloadError()
	{
		return _downloadError;
	}
	
	private static void SetDownloadErrorCode( int code )
	{
		_downloadErrorCode = code;
	}
	
	private static int GetDownloadErrorCode()
	{
		return _downloadErrorCode;
	}
	
	private static void SetFileCrc( CRC32 crc )
	{
		_fileCrc = crc;
	}
	
	private static CRC32 GetFileCrc()
	{
		return _fileCrc;
	}
	
	private static void SetByteLoaded( long bytes )
	{
		_byteLoaded = bytes;
	}
	
	private static long GetByteLoaded()
	{
		return _byteLoaded;
	}
	
	private static void SetByteReceived( long bytes )
	{
		_byteReceived = bytes;
	}
	
	/**
	 * Called once per chunk from the download loop, with the number of bytes just read.
	 */
	private static void AddByteReceived( long bytes )
	{
		_byteReceived += bytes;
	}
	
	private static long GetByteReceived()
	{
		return _byteReceived;
	}
	
	private static void SetByteTotal( long bytes )
	{
		_byteTotal = bytes;
	}
	
	private static long GetByteTotal()
	{
		return _byteTotal;
	}
	
	private static void SetDownloadFilePercent( double percent )
	{
		_downloadFilePercent = percent;
	}
	
	private static double GetDownloadFilePercent()
	{
		return _downloadFilePercent;
	}
	
	/**
	 * Stores a fraction from 0.0 to 1.0, not a percentage: 512 loaded of 2048 gives 0.25, and a
	 * zero total gives 0.0 instead of dividing by zero.
	 */
	private static void updateDownloadFilePercent()
	{
		double percent = 0.0;
		if ( GetByteTotal() != 0 ) {
			percent = (double)GetByteLoaded() / (double)GetByteTotal();
		}
		SetDownloadFilePercent( percent );
	}

	/**
	 * Every file name used by this class is resolved against the app's private files directory.
	 */
	private static File SavePathGet( NativeActivity activity )
	{
		return activity.getFilesDir();
	}

	private static File FilePathGet( NativeActivity activity, String fileName )
	{
		return new File(SavePathGet( activity ), fileName);
	}

	private static boolean FileExists( NativeActivity activity, String fileName )
	{
		return FilePathGet( activity, fileName ).exists();
	}
	
	/**
	 * An absent file counts as deleted, so callers such as FileRename can go ahead when there is
	 * nothing to remove.
	 */
	private static boolean FileDelete( NativeActivity activity, String fileName )
	{
		File file = FilePathGet( activity, fileName );
		if ( !file.exists() ) {
			return true;
		}
		
		return file.delete();
	}

	/**
	 * The target is deleted first so that a previous copy of the final file is replaced; the
	 * result is false if either the delete or the rename fails.
	 */
	private static boolean FileRename( NativeActivity activity, String from, String to )
	{
		if ( !FileDelete( activity, to ) ) {
			return false;
		}
		
		File fromFile = FilePathGet( activity, from );
		File toFile = FilePathGet( activity, to );
		return fromFile.renameTo( toFile );
	}

	/**
	 * File.length returns 0 for a file that does not exist, so a missing file reports size 0.
	 */
	private static long FileSizeGet( NativeActivity activity, String fileName )
	{
		return FilePathGet( activity, fileName ).length();
	}
	
	/**
	 * Reports free bytes on the volume that holds the save directory; DownloadThread compares this
	 * with the expected body length.
	 */
	private static long FreeSpaceGet( NativeActivity activity )
	{
		File path = SavePathGet( activity );
		return path.getFreeSpace();
	}
	
	/**
	 * Clears the configuration and status and allocates an empty metadata map. It only drops the
	 * references to running workers and does not stop them.
	 */
	public static String download_init(NativeActivity activity, String args)
	{
		debugLog( "download_init" );
		
		SetFileInfoURL( "");
		SetBaseURL( "" );
		SetFileName( "" );
		SetPrevFileName( "" );
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(DL_ERROR_NONE);
		SetDownloadFilePercent( 0.0 );
		
		_downloadFileInfoThread = null;
		_downloadThread = null;
		_fileCrc = null;
		
		_fileInfoMap = new HashMap<String, Downloader.FileInfo>();
		
		return "";
	}

	/**
	 * Drops the metadata map, so download_init has to run again before any call that looks up file
	 * info.
	 */
	public static String download_exit(NativeActivity activity, String args)
	{
		debugLog( "download_exit" );
		
		SetFileInfoURL( null );
		SetBaseURL( null );
		SetFileName( null );
		SetPrevFileName( null );
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(DL_ERROR_NONE);
		SetDownloadFilePercent( 0.0 );
		
		_downloadFileInfoThread = null;
		_downloadThread = null;
		_fileCrc = null;
		
		_fileInfoMap = null;
		
		return "";
	}
	
	public static String info_url_set(NativeActivity activity, String args)
	{
		debugLog( "info_url_set" );
		SetFileInfoURL(args);
		return "";
	}
	
	public static String base_url_set(NativeActivity activity, String args)
	{
		debugLog( "base_url_set" );
		SetBaseURL(args);
		return "";
	}
	
	public static String file_name_set(NativeActivity activity, String args)
	{
		debugLog( "file_name_set" );
		SetFileName(args);
		return "";
	}
	
	public static String file_save_path_get(NativeActivity activity, String args)
	{
		debugLog( "file_save_path_get" );
		return SavePathGet(activity).getPath();
	}
	
	/**
	 * Returns "0" when the name is absent from the downloaded index; file_info_size_get below
	 * follows the same rule.
	 */
	public static String file_info_version_get(NativeActivity activity, String args)
	{
		FileInfo info = getFileInfo( args );
		return String.valueOf(info != null ? info.version : 0);
	}
	
	public static String file_info_size_get(NativeActivity activity, String args)
	{
		FileInfo info = getFileInfo( args );
		return String.valueOf(info != null ? info.size : 0);
	}
	
	/**
	 * Takes the file name as given, so the size of a partial download can be read by passing the
	 * name with ".temp".
	 */
	public static String file_size_get(NativeActivity activity, String args)
	{
		debugLog( "file_size_get" );
		return String.valueOf(FileSizeGet(activity, args));
	}
	
	public static String download_status_get(NativeActivity activity, String args)
	{
		return String.valueOf(GetDownloadStatus());
	}
	
	public static String download_error_get(NativeActivity activity, String args)
	{
		return String.valueOf(GetDownloadError());
	}
	
	public static String download_error_code_get(NativeActivity activity, String args)
	{
		return String.valueOf(GetDownloadErrorCode());
	}
	
	public static String download_received_bytes_get(NativeActivity activity, String args)
	{
		return String.valueOf(GetByteReceived());
	}
	
	/**
	 * The value is a fraction from 0.0 to 1.0, updated both while bytes arrive and while an
	 * existing temp file is rehashed.
	 */
	public static String download_file_percent_get(NativeActivity activity, String args)
	{
		return String.valueOf(GetDownloadFilePercent());
	}
	
	/**
	 * Waits for any earlier info thread to end before resetting state, so an old run cannot
	 * overwrite the new status once it has been cleared.
	 */
	public static String download_exec_file_info(NativeActivity activity, String args)
	{
		debugLog( "download_exec_file_info" );
		
		if ( _downloadFileInfoThread != null ) {
			while ( _downloadFileInfoThread.isAlive() ) {}
			_downloadFileInfoThread = null;
		}
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(DL_ERROR_NONE);
		SetByteReceived( 0 );
		SetDownloadFilePercent( 0.0 );

		_downloadFileInfoThread = new DownloadFileInfoThread();
		_downloadFileInfoThread.start();
		
		return "";
	}
	
	/**
	 * The progress total comes from the index size for the configured name; if the name is not in
	 * the index the total is 0 and the percent stays 0.0.
	 */
	public static String download_exec(NativeActivity activity, String args)
	{
		debugLog( "download_exec" );
		
		if ( _downloadThread != null ) {
			while ( _downloadThread.isAlive() ) {}
			_downloadThread = null;
		}
		SetDownloadStatus(DL_STATUS_INIT);
		SetDownloadError(DL_ERROR_NONE);
		SetDownloadErrorCode(DL_ERROR_NONE);

		FileInfo info = getFileInfo( GetFileName() );
		SetByteLoaded( 0 );
		SetByteTotal( info != null ? info.size : 0 );
		SetDownloadFilePercent( 0.0 );
		
		_downloadThread = new DownloadThread(activity);
		_downloadThread.start();

		return "";
	}
	
	/**
	 * Merges the index into the map: values that are not objects are skipped, missing fields
	 * default to 0, 0 and "", existing entries are overwritten in place, and names missing from
	 * the new JSON keep their old entries.
	 */
	private static void updateFileInfoMap( JSONObject jsonObject )
	{
		debugLog( "updateFileInfoMap" );

		Iterator<String> iterNames = jsonObject.keys();
		while ( iterNames.hasNext() ) {
			String fileName = iterNames.next();
			debugLog( " file_name: " + fileName );
			
			JSONObject fileObject;
			try {
				fileObject = jsonObject.getJSONObject( fileName );
			} catch (JSONException e) {
				debugLog( " error: JSONException" );
				continue;
			}
			
			int version = 0;
			long size = 0;
			String crc = "";
			
			try {
				version = fileObject.getInt( FILE_INFO_KEY_VERSION );
			} catch (JSONException e) {
				debugLog( " error: JSONException / " + FILE_INFO_KEY_VERSION );
			}
			
			try {
				size = fileObject.getLong( FILE_INFO_KEY_SIZE );
			} catch (JSONException e) {
				debugLog( " error: JSONException / " + FILE_INFO_KEY_SIZE );
			}
			
			try {
				crc = fileObject.getString( FILE_INFO_KEY_CRC );
			} catch (JSONException e) {
				debugLog( " error: JSONException / " + FILE_INFO_KEY_CRC );
			}
			
			FileInfo info;
			if ( !_fileInfoMap.containsKey( fileName ) ) {
				info = new FileInfo();
			} else {
				info = _fileInfoMap.get( fileName );
			}
			info.version = version;
			info.size = size;
			info.crc = crc;
			
			_fileInfoMap.put( fileName, info );
		}
	}
	
	/**
	 * Returns null for names that are not in the index, which callers must check.
	 */
	private static FileInfo getFileInfo( String fileName )
	{
		if ( _fileInfoMap.containsKey( fileName ) ) {
			return _fileInfoMap.get( fileName );
		}

		return null;
	}

	/**
	 * The body is empty, so every debugLog call is a no-op.
	 */
	private static void debugLog( String msg )
	{
	}

	/**
	 * Worker for the JSON index fetch; its streams and connection are instance fields so that
	 * finishConnect can release whatever was opened before a failure.
	 */
	static class DownloadFileInfoThread extends Thread
	{
		private HttpURLConnection _urlConnection = null;
		private BufferedInputStream _inputStream = null;
		private ByteArrayOutputStream _receivedData = null;
		
		private static final int TIMEOUT_MILLI_SEC = TIMEOUT_DOWNLOAD_FILE_INFO*1000;

		/**
		 * Releases the buffer, then the input stream, then the connection, and each step tolerates
		 * a null field.
		 */
		private void finishConnect()
		{
			debugLog( "finishConnect" );
			
			releaseData();
			closeInputStream();
			closeConnection();
		}

		private void releaseData()
		{
			debugLog( "releaseData" );
			
			if ( _receivedData != null ) {
				try {
					_receivedData.flush();
					_receivedData.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_receivedData = null;
				}
			}
		}

		private void closeInputStream()
		{
			debugLog( "closeInputStream" );
			
			if ( _inputStream != null ) {
				try {
					_inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_inputStream = null;
				}
			}
		}

		private void closeConnection()
		{
			debugLog( "closeConnection" );
			
			if ( _urlConnection != null ) {
				_urlConnection.disconnect();
				_urlConnection = null;
			}
		}

		@Override
		public void run()
		{
			debugLog( "DownloadFileInfoThread run" );

			JSONObject jsonObject = null;
			
			try {
				URL url = new URL( GetFileInfoURL() );
				debugLog( " url: " + url );
				
				_urlConnection = (HttpURLConnection) url.openConnection();
				_urlConnection.setConnectTimeout( TIMEOUT_MILLI_SEC );
				_urlConnection.setReadTimeout( TIMEOUT_MILLI_SEC );

				// getResponseCode sends the request, so connection failures surface here as
				// IOException.
				int statusCode = _urlConnection.getResponseCode();
				debugLog( " status code: " + statusCode );

				if ( statusCode != HttpURLConnection.HTTP_OK ) {
					debugLog( " status failed." );
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_FAILED_ACCESS);
					SetDownloadErrorCode(-101);
					return;
				}
				
				debugLog( " status success." );

				debugLog( " size: " + _urlConnection.getContentLength() );
				
				_inputStream = new BufferedInputStream( _urlConnection.getInputStream() );
				
				_receivedData = new ByteArrayOutputStream();
				byte[] tempData = new byte[8192];
				int receivedLen = 0;

				// The whole index body is buffered in memory in 8 KiB reads before parsing.
				while ( (receivedLen = _inputStream.read( tempData )) != -1 ) {
					debugLog( " received bytes: " + receivedLen );
					_receivedData.write( tempData, 0, receivedLen );
				}
				
				// The bytes are decoded with the platform default charset.
				jsonObject = new JSONObject(new String( _receivedData.toByteArray() ));
			} catch (MalformedURLException e) {
				debugLog( " exception: " + e );
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-102);
				return;
			} catch (IOException e) {
				debugLog( " exception: " + e );
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_IO);
				SetDownloadErrorCode(-103);
				return;
			} catch (JSONException e) {
				debugLog( " exception: " + e );
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-104);
				return;
			} catch (Exception e) {
				debugLog( " exception: " + e );
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-105);
				return;
			} finally {
				// Runs on success and after every early return in the catch blocks, so the
				// connection is always released.
				finishConnect();
			}

			if ( jsonObject == null ) {
				if ( GetDownloadStatus() != DL_STATUS_ERROR ) {
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_OTHER);
					SetDownloadErrorCode(-106);
				}
				return;
			}

			updateFileInfoMap( jsonObject );

			// SUCCESS is set only after the map is updated, so a poller that sees it can read
			// versions and sizes at once.
			SetDownloadStatus(DL_STATUS_SUCCESS);
			SetDownloadError(DL_ERROR_NONE);
		}
	}

	/**
	 * Worker for one file download; it resumes a partial temp file, verifies its CRC and renames
	 * it on success.
	 */
	static class DownloadThread extends Thread
	{
		private NativeActivity _activity;
		private HttpURLConnection _urlConnection = null;
		private BufferedInputStream _inputStream = null;
		private BufferedOutputStream _outputStream = null;

		private static final int TIMEOUT_MILLI_SEC = TIMEOUT_DOWNLOAD_FILE*1000;

		DownloadThread( NativeActivity act )
		{
			_activity = act;
		}		
		
		private void finishConnect()
		{
			debugLog( "finishConnect" );
			
			closeOutputStream();
			closeInputStream();
			closeConnection();
		}
		
		private void closeOutputStream()
		{
			debugLog( "closeOutputStream" );
			
			if ( _outputStream != null ) {
				try {
					_outputStream.flush();
					_outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_outputStream = null;
				}
			}
		}

		private void closeInputStream()
		{
			debugLog( "closeInputStream" );
			
			if ( _inputStream != null ) {
				try {
					_inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_inputStream = null;
				}
			}
		}

		private void closeConnection()
		{
			debugLog( "closeConnection" );
			
			if ( _urlConnection != null ) {
				_urlConnection.disconnect();
				_urlConnection = null;
			}
		}

		/**
		 * Rebuilds the running CRC by rereading the temp file in 1 MiB blocks, reporting progress
		 * against the index size. Read errors are only printed, so the returned CRC covers the
		 * bytes read before the failure.
		 */
		private CRC32 calcFileCrc( File file )
		{
			synchronized ( this ) {
				debugLog( "calcFileCrc" );
				
				final int CRC_BUFFER_SIZE = 1024*1024;

				long totalLen = GetByteTotal();
				long loadedLen = 0;
				int readLen = 0;
				byte[] buffer = new byte[CRC_BUFFER_SIZE];
				CRC32 crc = new CRC32();
				crc.reset();
				
				try {
					BufferedInputStream inputStream = new BufferedInputStream( new FileInputStream( file ), CRC_BUFFER_SIZE );
					
					try {
						while ( (readLen = inputStream.read( buffer )) != -1 ) {
							crc.update( buffer, 0, readLen );
							loadedLen += readLen;
							SetDownloadFilePercent( (double)loadedLen / (double)totalLen );
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					} finally {
						inputStream.close();
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				
				return crc;
			}
		}

		@Override
		public void run()
		{
			debugLog( "DownloadThread run" );

			// 現在のサイズ算出
			String fileName = GetFileName();
			String tempFileName = fileName + TEMP_FILE_EXT;
			debugLog( " tempFileName: " + tempFileName );
			
			File file = FilePathGet( _activity, tempFileName );
			CRC32 crc = null;
			// The temp file's current length becomes the resume offset; a missing file gives 0.
			long byteLoaded = file.length();
			
			if ( byteLoaded > 0 ) {
				// The stored CRC is reused only when the previous download was for this same name;
				// otherwise it is rebuilt from disk.
				if ( !fileName.equals( GetPrevFileName() ) ) {
					crc = calcFileCrc( file );
				} else {
					crc = GetFileCrc();
				}
			} else {
				byteLoaded = 0;
				crc = null;
			}
			SetByteLoaded( byteLoaded );
			// Starts a fresh checksum when nothing is resumed or no stored CRC exists.
			if ( crc == null ) {
				crc = new CRC32();
				crc.reset();
			}
			SetFileCrc( crc );
			SetPrevFileName( fileName );
			
			long freeSize = FreeSpaceGet( _activity );
			debugLog( " free space: " + freeSize );
			
			try {
				URL url = new URL( GetBaseURL() + fileName );
				debugLog( " url: " + url );
				
				_urlConnection = (HttpURLConnection) url.openConnection();
				_urlConnection.setConnectTimeout( TIMEOUT_MILLI_SEC );
				_urlConnection.setReadTimeout( TIMEOUT_MILLI_SEC );
				
				// With 1048576 bytes already on disk the header becomes "bytes=1048576-", asking
				// only for the rest.
				if ( byteLoaded > 0 ) {
					_urlConnection.setRequestProperty( "Range", "bytes=" + byteLoaded + "-" );
				}
				
				int statusCode = _urlConnection.getResponseCode();
				debugLog( " status code: " + statusCode );
				
				// Both 200 and 206 are accepted. On HTTP 416, where the range cannot be satisfied,
				// the temp file and CRC are discarded so that the next attempt starts from zero.
				if ( statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_PARTIAL ) {
					debugLog( " status error." );
					if ( statusCode == 416 ) {
						FileDelete( _activity, tempFileName );
						SetFileCrc( null );
					}
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_FAILED_ACCESS);
					SetDownloadErrorCode(-205);
					return;
				}

				debugLog( " status ok." );
				
				// This is the length of the body still to come, with X-Content-Length used when
				// Content-Length is missing or not positive.
				int expectedLen = _urlConnection.getContentLength();
				debugLog( " expected bytes: " + expectedLen );
				if ( expectedLen <= 0 ) {
					expectedLen = _urlConnection.getHeaderFieldInt( "X-Content-Length", 0 );
				}
				
				// For "bytes 1048576-2097151/2097152" the first number must equal the resume
				// offset. With no Content-Range header the whole file is being sent, so the offset
				// and CRC restart from zero and the temp file is overwritten.
				if ( byteLoaded > 0 ) {
					String rangeLen = _urlConnection.getHeaderField( "Content-Range" );
					if ( rangeLen != null ) {
						Pattern p = Pattern.compile( "bytes +([0-9]+)-([0-9]+)/([0-9*]+)" );
						Matcher m = p.matcher( rangeLen );
						if ( !m.find() || m.groupCount() != 3
								|| Integer.parseInt( m.group( 1 ) ) != byteLoaded ) {
							SetDownloadStatus(DL_STATUS_ERROR);
							SetDownloadError(DL_ERROR_FAILED_ACCESS);
							SetDownloadErrorCode(-201);
							return;
						}
					} else {
						byteLoaded = 0;
						SetByteLoaded( byteLoaded );
						crc.reset();
					}
				}
				
				// Only the bytes still to arrive are compared against free space, not the full
				// file size.
				if ( expectedLen > freeSize ) {
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_NOT_ENOUGH_SPACE);
					SetDownloadErrorCode(-202);
					return;
				}
				
				final int DL_BUFFER_SIZE = 1024*1024;  // 1MB
				_inputStream = new BufferedInputStream( _urlConnection.getInputStream(), DL_BUFFER_SIZE );
				// The temp file is opened for append only when resuming, so a restart truncates
				// it.
				_outputStream = new BufferedOutputStream( new FileOutputStream( file, byteLoaded > 0 ), DL_BUFFER_SIZE );
				byte[] buffer = new byte[DL_BUFFER_SIZE];
				int receivedLen = 0;
				
				// The CRC is stored after each chunk so that a later resume of the same name can
				// go on without rereading the file.
				while ( (receivedLen = _inputStream.read( buffer )) != -1 ) {
					debugLog( " received bytes: " + receivedLen );
					_outputStream.write( buffer, 0, receivedLen );
					crc.update( buffer, 0, receivedLen );
					SetFileCrc( crc );
					AddByteReceived(receivedLen);
					byteLoaded += receivedLen;
					SetByteLoaded( byteLoaded );
					updateDownloadFilePercent();
				}
			
				// Formats the checksum as uppercase hex without leading zeros, to match the form
				// of the index crc string.
				String fileCrc = Long.toHexString( crc.getValue() ).toUpperCase( Locale.ENGLISH );
				FileInfo info = getFileInfo( fileName );
				debugLog( " fileCrc: " + fileCrc + ", checkCrc: " + info.crc );

				// On a mismatch the temp file is deleted, so the next attempt downloads from the
				// beginning.
				if ( fileCrc.equals( info.crc ) ) {
					if ( !FileRename( _activity, tempFileName, fileName ) ) {
						SetDownloadStatus(DL_STATUS_ERROR);
						SetDownloadError(DL_ERROR_FAILED_IO);
						SetDownloadErrorCode(-203);
					}
				} else {
					FileDelete( _activity, tempFileName );
					SetDownloadStatus(DL_STATUS_ERROR);
					SetDownloadError(DL_ERROR_NOT_MATCHED_CRC);
					SetDownloadErrorCode(-204);
				}
				// Clears the stored CRC after each completed transfer, so the next run starts from
				// a fresh or rebuilt checksum.
				SetFileCrc( null );
			} catch ( MalformedURLException e ) {
				debugLog( " exception: " + e );
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_OTHER);
				SetDownloadErrorCode(-206);
				return;
			} catch ( IOException e ) {
				debugLog( " exception: " + e );
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_IO);
				SetDownloadErrorCode(-207);
				return;
			} catch ( Exception e ) {
				debugLog( " exception: " + e );
				SetDownloadStatus(DL_STATUS_ERROR);
				SetDownloadError(DL_ERROR_FAILED_CONNECT);
				SetDownloadErrorCode(-208);
				return;
			} finally {
				finishConnect();
			}

			// SUCCESS is set only if the rename step did not already record an error.
			if ( GetDownloadStatus() != DL_STATUS_ERROR ) {
				SetDownloadStatus(DL_STATUS_SUCCESS);
				SetDownloadError(DL_ERROR_NONE);
			}
		}
	}

	/**
	 * Holds one index entry; crc is kept as the string from the JSON and compared by text.
	 */
	private static class FileInfo {
		int version;
		long size;
		String crc;
	}
}
