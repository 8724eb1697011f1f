/*
 * Appends text to a log file and keeps two files whose combined size stays near a limit. New text
 * goes to the main file until the estimated total would pass half the limit. Writing then moves to
 * an "_ovrflw" sibling file, and once the full limit would be passed the overflow file replaces
 * the main file. A fresh overflow file is then started, so the main file holds the older half and
 * the overflow file the newest text. The constructor restores this state from whatever files
 * exist, and close must be called to flush buffered output.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class RolloverLogger implements IDiagnosticsConstants, ITracer, IStateWriter {
	private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
	static {
		SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
	}
	
	private static Class[] EMPTY_CLASS_ARRAY = new Class[0];
	private static Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    /**
     * Inserted before the extension, so "logs/trace.txt" pairs with "logs/trace_ovrflw.txt".
     */
    private static final String OVRFLW_STRING = "_ovrflw";

    private static final boolean ON_WINDOWS = (File.separatorChar == '\\');
	/**
	 * Windows line ends are CR LF, two characters, while other platforms use LF only.
	 */
	private static final int EOLN_LENGTH = ON_WINDOWS ? 2 : 1;

	private PrintWriter m_currentWriter;

	private String m_logPath;
    private String m_ovrflwLogPath;

	private File m_logFile;
    private File m_ovrflwLogFile;

    private File m_crntLogFile;
    /**
     * True while output goes to the overflow file, which moves the size check from half the limit
     * to the full limit.
     */
    private boolean m_crntOvrflw;

    private long m_totalLength;
    /**
     * A value of -1 disables both size checks.
     */
    private long m_maxLength;

	/**
	 * Demo that traces 7000 lines against a 10000-byte limit to exercise overflow and rollover.
	 */
	public static void main(String[] args) throws Exception {
		String logPath = "c:/sonic/test/trace.txt";
		long maxLength = 10000L;
		RolloverLogger logger = new RolloverLogger(logPath, maxLength);

		for (int i = 0; i < 7000; i++) {
			System.out.println("print " + i);
			Exception e = new Exception("Cause " + i);
			Exception e2 = new Exception(e);
			logger.trace("xxxxxxxxx " + i, true);
		}
	}

	RolloverLogger(String logPath, long maxLength) throws IOException {
		m_maxLength = maxLength;

        m_logPath = logPath;
        m_ovrflwLogPath = getOvrflwName(logPath);

		m_logFile = new File(m_logPath);
        m_ovrflwLogFile = new File(m_ovrflwLogPath);

        // Handles a crash between the delete and the rename in rollover by promoting the surviving
        // overflow file.
        if (!m_logFile.exists() && m_ovrflwLogFile.exists()) {
            m_ovrflwLogFile.renameTo(m_logFile);
        }

        if (m_logFile.exists()) {
            m_totalLength = m_logFile.length();
        }

        if (m_ovrflwLogFile.exists()) {
            m_totalLength += m_ovrflwLogFile.length();
        }

        // Resumes appending to the overflow file when it exists, because the main file is then
        // already past the halfway mark.
        m_crntLogFile = m_ovrflwLogFile.exists() ? m_ovrflwLogFile : m_logFile;
        m_crntOvrflw = m_crntLogFile == m_ovrflwLogFile;

        openCurrent();
	}

	public String getFilePath() {
		return m_logFile.getAbsolutePath();
	}

	public void write(String message) throws IOException {
		logMessageInternal(message, false);
	}

	public void trace(String message, Throwable t, boolean includeTime) throws IOException {
		if (t != null) {
			message = appendThrowableToMessage(message, t);
		}
		String logMsg = createLogMessage(message, includeTime);
		logMessageInternal(logMsg, true);
	}

	public void trace(String message, boolean includeTime) throws IOException {
		String logMsg = createLogMessage(message, includeTime);
		logMessageInternal(logMsg, true);
	}

	/**
	 * Must be called to flush text written with print, since the writer only auto-flushes on
	 * println.
	 */
	public void close() {
		m_currentWriter.close();
	}

	static String formatTime(long time) {
		// SimpleDateFormat keeps mutable state and is not thread-safe, so every use is serialized
		// on the shared instance.
		synchronized (SIMPLE_DATE_FORMAT) {
			return SIMPLE_DATE_FORMAT.format(new Date(time));
		}
	}

	private void logMessageInternal(String s, boolean newline) throws IOException {
        if (m_crntOvrflw) {
            // Example with a 10000 limit: the main file takes text up to about 5000, then the
            // overflow file takes it until the total would pass 10000.
            if (m_maxLength != -1 && (m_totalLength + estimateBytes(s.length())) > m_maxLength) {
				rollover();
            }
        } else {
            if (m_maxLength != -1 && (m_totalLength + estimateBytes(s.length())) > (m_maxLength / 2)) {
                startOverflow();
            }
        }
		if (newline) {
			m_currentWriter.println(s);
		} else {
			m_currentWriter.print(s);
		}

		// Counted after writing, using the same estimate the check used.
		m_totalLength += estimateBytes(s.length());
	}
	
	// estimated size of a message, including the platform's line end
	private static int estimateBytes(int length) {
		// A line end is always added, even for write(), which prints none; for example "abc" on
		// Windows counts as 5.
		return length + EOLN_LENGTH;
	}
	
	private void rollover() throws IOException {
		m_currentWriter.close();

		// The older main file is discarded, and the overflow file's text, roughly half the limit,
		// becomes the main file.
		m_logFile.delete();
        if (!m_ovrflwLogFile.renameTo(m_logFile)) {
            throw new IOException("Failed to rename '" + m_ovrflwLogPath + "' to '" + m_logPath + "'");
        }
		
		m_totalLength = m_logFile.length();

		m_crntLogFile = m_ovrflwLogFile;
		// m_crntOvrflw is already true here, so the new, empty overflow file is opened for append.
		openCurrent();
	}

	private void startOverflow() throws IOException {
        m_currentWriter.close();

        m_crntOvrflw = true;
		// Read after close has flushed the writer, so this resets the estimate to the real size of
		// the main file.
		m_totalLength = m_logFile.length();

		m_crntLogFile = m_ovrflwLogFile;
        openCurrent();
    }

	private void openCurrent() throws IOException {
		// FileWriter opens in append mode, and PrintWriter auto-flush happens only on println.
		m_currentWriter = new PrintWriter(new BufferedWriter(new FileWriter(m_crntLogFile, true)), true);
	}

	// find file name with OVRFLW_STRING inserted before the ".", if there's one
    private static String getOvrflwName(String name) {
        int idx = name.lastIndexOf(".");
        if (idx == -1) {
            // A name without a dot, such as "trace", becomes "trace_ovrflw".
            return name + OVRFLW_STRING;
        } else {
            String pre = name.substring(0, idx);
            return pre + OVRFLW_STRING + name.substring(idx);
        }
    }

	private String createLogMessage(String message, boolean includeTime) {
		StringBuffer buffer = new StringBuffer();

		if (includeTime) {
			buffer.append('[');

			// Reentrant with the lock formatTime takes, so nesting the same monitor is harmless.
			synchronized (SIMPLE_DATE_FORMAT) {
				buffer.append( formatTime(System.currentTimeMillis()) );
			}

			buffer.append("] ");
		}

		buffer.append(message);
		
		return buffer.toString();
	}
	
	private String appendThrowableToMessage(String message, Throwable t) {
		StringBuffer sb = new StringBuffer(message);
		sb.append(NEWLINE);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintWriter stackFrameWriter = new PrintWriter(os, true);
		printStackTrace(t, stackFrameWriter);

		byte[] rawData = os.toByteArray();
		// Decoded with the platform default charset, which is also the one the PrintWriter used to
		// encode.
		sb.append(new String(rawData));
		return sb.toString();
	}

	private String printStackTrace(Throwable t, String message) {
		// Builds the same text as appendThrowableToMessage and also closes the byte stream.
		StringBuffer sb = new StringBuffer(message);
		sb.append(NEWLINE);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintWriter stackFrameWriter = new PrintWriter(os, true);
		printStackTrace(t, stackFrameWriter);
		
		byte[] rawData = os.toByteArray();
		try { os.close(); } catch (IOException ignore) {}

		sb.append(new String(rawData));
		return sb.toString();
	}

	/**
	 * Prints t, then follows the first non-null nested cause from getTargetException,
	 * getTargetError or getLinkedException, recursing and stopping there; a getter that is
	 * missing, not accessible or throws is ignored.
	 */
	private void printStackTrace(Throwable t, PrintWriter pw) {
		t.printStackTrace(pw);

		// see if there are nested exceptions and print them out
        Class errClass = t.getClass();

        try {
			Method getMethod = errClass.getMethod("getTargetException", EMPTY_CLASS_ARRAY);
			Throwable cause = (Throwable) getMethod.invoke(t, EMPTY_OBJECT_ARRAY);
			if (cause != null) {
				pw.println("Caused by...");
				printStackTrace(cause, pw);
				return;
			}
		} catch (NoSuchMethodException ignore) {
        } catch (IllegalAccessException ignore) {
        } catch (InvocationTargetException ignore) {
        }

		try {
			Method getMethod = errClass.getMethod("getTargetError", EMPTY_CLASS_ARRAY);
			Throwable cause = (Throwable) getMethod.invoke(t, EMPTY_OBJECT_ARRAY);
			if (cause != null) {
				pw.println("Caused by...");
				printStackTrace(cause, pw);
				return;
			}
		} catch (NoSuchMethodException ignore) {
		} catch (IllegalAccessException ignore) {
		} catch (InvocationTargetException ignore) {
		}

		try {
			Method getMethod = errClass.getMethod("getLinkedException", EMPTY_CLASS_ARRAY);
			Throwable cause = (Throwable) getMethod.invoke(t, EMPTY_OBJECT_ARRAY);
			if (cause != null) {
				pw.println("Caused by...");
				printStackTrace(cause, pw);
				return;
			}
		} catch (NoSuchMethodException ignore) {
		} catch (IllegalAccessException ignore) {
		} catch (InvocationTargetException ignore) {
		}

        // Matched by substring of the class name, so any class whose name contains either text
        // stops before getActualException is tried.
        if (errClass.getName().indexOf("MFProxyRuntimeException") != -1 ||
	    	errClass.getName().indexOf("MFProxyException") != -1) {
	    	// the actual exception of proxy exceptions is not printed
	    	return;
    	}

		try {
			Method getMethod = errClass.getMethod("getActualException", EMPTY_CLASS_ARRAY);
			Throwable cause = (Throwable) getMethod.invoke(t, EMPTY_OBJECT_ARRAY);
			if (cause != null) {
				pw.println("Caused by...");
				printStackTrace(cause, pw);
			}
		} catch (NoSuchMethodException ignore) {
		} catch (IllegalAccessException ignore) {
		} catch (InvocationTargetException ignore) {
		}
	}
}
