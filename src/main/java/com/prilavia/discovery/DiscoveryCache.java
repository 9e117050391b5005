package com.prilavia.discovery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A discovery folder. A running XVM keeps one advertisement file in it, named after the XVM, and
 * deletes it when it ends; readers list the folder to see which XVMs run.
 */
public final class DiscoveryCache {
    /**
     * One XVM's advertisement: where its admin port is and which process it is.
     */
    public static final class Advertisement {
        private final String _name;
        private final String _host;
        private final int _port;
        private final long _pid;

        /**
         * Constructor.
         * 
         * @param name xvm name
         * @param host host name or address of the admin port
         * @param port admin port
         * @param pid process id of the xvm
         */
        public Advertisement(final String name, final String host, final int port, final long pid) {
            _name = name;
            _host = host;
            _port = port;
            _pid = pid;
        }

        /**
         * Gets the xvm name.
         * 
         * @return name
         */
        public final String getName() {
            return _name;
        }

        /**
         * Gets the host of the admin port.
         * 
         * @return host
         */
        public final String getHost() {
            return _host;
        }

        /**
         * Gets the admin port.
         * 
         * @return port
         */
        public final int getPort() {
            return _port;
        }

        /**
         * Gets the xvm process id.
         * 
         * @return pid
         */
        public final long getPid() {
            return _pid;
        }

        /**
         * Whether this advertisement names the same xvm instance as another one.
         * 
         * @param other advertisement
         * @return true if name, host, port and pid are all equal
         */
        public final boolean sameAs(final Advertisement other) {
            return other != null && _name.equals(other._name) && _host.equals(other._host) && _port == other._port && _pid == other._pid;
        }

        @Override
        public final String toString() {
            return _name + "@" + _host + ":" + _port + " (pid " + _pid + ")";
        }
    }

    /** file ending of advertisement files */
    static final String ENDING = ".xvm";

    private final File _folder;

    DiscoveryCache(final File folder) {
        _folder = folder;
    }

    /**
     * Gets the discovery folder.
     * 
     * @return folder
     */
    public final File getFolder() {
        return _folder;
    }

    /**
     * Writes an advertisement, replacing one of the same xvm name. The file is written aside and
     * then moved into place so readers never see half of it.
     * 
     * @param advertisement to write
     * @exception IOException on failure
     */
    public final void advertise(final Advertisement advertisement) throws IOException {
        _folder.mkdirs();
        final Properties props = new Properties();
        props.setProperty("name", advertisement.getName());
        props.setProperty("host", advertisement.getHost());
        props.setProperty("port", String.valueOf(advertisement.getPort()));
        props.setProperty("pid", String.valueOf(advertisement.getPid()));
        final File tmp = new File(_folder, "." + advertisement.getName() + ENDING + ".tmp");
        final OutputStream out = new FileOutputStream(tmp);
        try {
            props.store(out, "xvm advertisement");
        } finally {
            out.close();
        }
        Files.move(tmp.toPath(), new File(_folder, advertisement.getName() + ENDING).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Deletes the advertisement of an xvm.
     * 
     * @param name xvm name
     */
    public final void withdraw(final String name) {
        new File(_folder, name + ENDING).delete();
    }

    /**
     * Reads all advertisements in the folder. A missing folder holds none; an unreadable or
     * incomplete file is skipped.
     * 
     * @return advertisements
     */
    public final List<Advertisement> read() {
        final List<Advertisement> advertisements = new ArrayList<Advertisement>();
        final File[] files = _folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(ENDING) && !file.getName().startsWith(".")) {
                    final Properties props = new Properties();
                    try {
                        final InputStream in = new FileInputStream(file);
                        try {
                            props.load(in);
                        } finally {
                            in.close();
                        }
                        if (props.getProperty("name") != null && props.getProperty("host") != null) {
                            advertisements.add(new Advertisement(props.getProperty("name"), props.getProperty("host"), Integer.parseInt(props.getProperty("port")), Long.parseLong(props.getProperty("pid"))));
                        }
                    } catch (IOException | RuntimeException e) {
                        // deleted while being read, or not an advertisement
                    }
                }
            }
        }
        return advertisements;
    }
}
