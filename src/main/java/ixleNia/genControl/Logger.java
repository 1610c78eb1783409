/*
 * Routes log messages from server code, modules and roblets into a shared log book, and optionally
 * to the terminal and a log file. Each public category method calls logServer with a fixed
 * sequence tag. logServer, logModule and logRoblet wrap the message with a cached description of
 * the caller, and all three pass it to the synchronized log method. The constructor reads system
 * properties once to set the category flags, the terminal output and the log file. It also decides
 * whether to start a Memorizer thread, which calls back into memorize as tracked objects are
 * collected.
 */
package ixleNia.genControl;

import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.log.LogBook;
import ixleNia.genControl.log.LogConverter;
import ixleNia.genControl.log.LogFile;
import ixleNia.genControl.log.LogLine;
import ixleNia.genControl.log.Out;
import ixleNia.genControl.unit.log.ModuleWrapper;
import ixleNia.genControl.unit.log.ObjectInfo;
import ixleNia.genControl.unit.log.RobletWrapper;
import ixleNia.genControl.unit.log.ServerWrapper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.WeakHashMap;

import org.roblet.Roblet;

public class Logger {

public void log(Object caller, Serializable log) {
	// A null sequence marks an untagged server message.
	logServer(null, caller, log);
}

public void base(Object caller, Serializable log) {
	logServer("base", caller, log);
}

public void call(Object caller, Serializable log) {
	logServer("call", caller, log);
}

public void confirm(Object caller, Serializable log) {
	logServer("confirm", caller, log);
}

public void client(Object caller, Serializable log) {
	logServer("client", caller, log);
}

public void connect(Object caller, Serializable log) {
	logServer("connect", caller, log);
}

public void httpd(Object caller, Serializable log) {
	logServer("httpd", caller, log);
}

public void directories(Object caller, Serializable log) {
	logServer("directories", caller, log);
}

public void link(Object caller, Serializable log) {
	logServer("link", caller, log);
}

public void load(Object caller, Serializable log) {
	logServer("load", caller, log);
}

public void main(Object caller, Serializable log) {
	logServer("main", caller, log);
}

/**
 * Does nothing when memorizing was not enabled at construction.
 */
public void memorize(Object object) {
	if (memorizer != null) {
		memorizer.add(object);
	}
}

/**
 * Package-private two-argument form, used by the Memorizer thread to log its events under the
 * "memorize" tag.
 */
void memorize(Object caller, Serializable log) {
	logServer("memorize", caller, log);
}

public void module(Object caller, Serializable log) {
	logServer("module", caller, log);
}

public void queues(Object caller, Serializable log) {
	logServer("queues", caller, log);
}

public void security(Object caller, Serializable log) {
	logServer("security", caller, log);
}

public void shell(Object caller, Serializable log) {
	logServer("shell", caller, log);
}

public void slots(Object caller, Serializable log) {
	logServer("slots", caller, log);
}

public void stream(Object caller, Serializable log) {
	logServer("stream", caller, log);
}

public void transport(Object caller, Serializable log) {
	logServer("transport", caller, log);
}

public void tube(Object caller, Serializable log) {
	logServer("tube", caller, log);
}

public void unit(Object caller, Serializable log) {
	logServer("unit", caller, log);
}

/**
 * No caller is recorded, so the wrapper gets a null ObjectInfo.
 */
public void version(Serializable log) {
	logServer("version", null, log);
}

/**
 * Writes only through the terminal output, skipping the log book and the log file.
 */
public void terminal(Throwable e) {
	Date date = new Date();
	Thread thread = Thread.currentThread();
	logOut.out(date, thread, null, e);
}

/**
 * The category flags are not read here, so every call reaches the log book. A Throwable payload is
 * also passed separately so the terminal output can receive it as the exception.
 */
private void logServer(Serializable sequence, Object caller, Serializable log) {
	Throwable throwable = log instanceof Throwable ? (Throwable)log : null;
	log(new ServerWrapper(sequence, getObjectInfo(caller), log), throwable);
}

public void logModule(String name, Serializable sequence, Object caller, Serializable log) {
	Throwable throwable = log instanceof Throwable ? (Throwable)log : null;
	log(new ModuleWrapper(name, sequence, getObjectInfo(caller), log), throwable);
}

public void logRoblet(Roblet roblet, Serializable log) {
	Throwable throwable = log instanceof Throwable ? (Throwable)log : null;
	log(new RobletWrapper(getObjectInfo(roblet), log), throwable);
}


/**
 * Without the ixleNia.genControl.log property, every category flag stays false and there is neither
 * terminal output nor memorizer; the log file is still opened if its own property is set.
 */
Logger(LogBook logBook, LogConverter logConverter, ID id, Memorizer.Out memorizeOut) {
	// Assigned first because the log calls below add to the log book.
	this.logBook = logBook;
	this.logConverter = logConverter;

	String option = System.getProperty("ixleNia.genControl.log");
	if (option == null || option.length() <= 0) {
		// Both must be null before the log call below, which reads logOut.
		logOut = null;
		memorizer = null;
		log(this, "Logging settings - none");
		
	} else {
		// contains matches substrings, so no separators are needed. For example "terminal,long"
		// gives the full date format, and "baseload" enables both base and load.
		SimpleDateFormat formatter = contains(option, "long")
			? new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS Z")
			: new SimpleDateFormat("HH:mm:ss.SSS");
		
		terminal = contains(option, "terminal");
		logOut = terminal ? new Out(formatter) : null;
		
		if (contains(option, "memorize") && memorizeOut != null) {
			// Assigned before start, so the thread's first call back into memorize finds the field
			// already set.
			memorizer = new Memorizer(this, memorizeOut);
			memorizer.start();
		} else {
			memorizer = null;
		}
		
		base = contains(option, "base");
		call = contains(option, "call");
		confirm = contains(option, "confirm");
		client = contains(option, "client");
		connect = contains(option, "connect");
		directories = contains(option, "directories");
		httpd = contains(option, "httpd");
		link = contains(option, "link");
		load = contains(option, "load");
		main = contains(option, "main");
		module = contains(option, "module");
		queues = contains(option, "queues");
		security = contains(option, "security");
		shell = contains(option, "shell");
		slots = contains(option, "slots");
		stream = contains(option, "stream");
		transport = contains(option, "transport");
		tube = contains(option, "tube");
		unit = contains(option, "unit");
		version = contains(option, "version");

		log(this, "Server logging enabled with settings '" + option + "'");
		if (contains(option, "memorize") && memorizeOut == null) {
			log(this, "Logging option 'memorize' will be ignored");
		}
		log(this, "Server has ID " + id);
	}
	
	String fileName = System.getProperty("ixleNia.genControl.log.file");
	if (fileName != null && !fileName.equals("")) {
		// Opened last, so the settings messages logged above reach the log book and terminal but
		// not this file.
		logFile = getLogFile(id , fileName);
	}
}


/**
 * Returns null when the file cannot be opened, after logging the exception and a notice.
 */
private LogFile getLogFile(ID id, String fileName) {
	LogFile logFile = null;
	try {
		File file = new File(fileName);
		logFile = new LogFile(id, logConverter, file);
		String fileIdentity = file.getAbsolutePath();
		log(this, "Logging to file '" + fileIdentity + "'");
	} catch (IOException e) {
		log(this, e);
		log(this, "NO logging to file");
	}
	return logFile;
}

/**
 * Interrupts the memorizer thread, which ends its loop and logs END.
 */
void _Logger() {
	if (memorizer != null) {
		memorizer._Memorizer();
	}
}

public boolean base, call, confirm, client, connect, directories, httpd, link, load, main;
public boolean module, queues, security, shell, slots, stream, transport, tube, unit, version;
public boolean terminal;

private boolean contains(String option, String word) {
	return option.indexOf(word) != -1;
}

/**
 * Returns false when memorizing is disabled; otherwise it prints every tracked reference.
 */
boolean listMemory() {
	if (memorizer == null) return false;
	memorizer.list();
	return true;
}

private final LogBook logBook;
private final LogConverter logConverter;
private final Out logOut;
/**
 * Not final, because log drops it after the first write failure.
 */
private LogFile logFile;
private final Memorizer memorizer;

/**
 * Synchronized so that the date, the log book entry, the terminal line and the file write of one
 * message are not interleaved with another.
 */
private synchronized void log(Serializable enhanced, Throwable throwable) {
	Date date = new Date();
	Thread thread = Thread.currentThread();
	LogLine logLine = logBook.add(date, thread, enhanced);
	if (logOut != null) logOut.out(date, thread, enhanced, throwable);
	if (logFile != null) {
		try {
			logFile.write(logLine);
		} catch (IOException e) {
			// stop writing to the file before reporting, so the report does not recurse
			logFile = null;
			log(this, e);
		}
	}
}



/**
 * Results are cached per object. Class objects are described by their own name with hash 0, and
 * other objects by their class name and identity hash.
 */
private synchronized ObjectInfo getObjectInfo(Object object) {
	if (object == null) return null;
	ObjectInfo result = objectInfos.get(object);
	if (result != null) return result;
	String className;
	int hashCode;
	if (object instanceof Class<?>) {
		className = ((Class<?>)object).getName();
		hashCode = 0;
	} else {
		className = object.getClass().getName();
		hashCode = System.identityHashCode(object);
	}
	result = new ObjectInfo(className, hashCode);
	objectInfos.put(object, result);
	return result;
}

/**
 * WeakHashMap lets entries go once the caller is unreachable; it matches keys by equals, so
 * objects equal to each other share the first one's ObjectInfo.
 */
private final WeakHashMap<Object, ObjectInfo> objectInfos = new WeakHashMap<Object, ObjectInfo>();

}
