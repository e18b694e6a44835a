package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.LoggingAdapterUtil.PrefixAlias;
import com.bralatix.sdk.util.log.LoggingAdapterUtil.SimplePrefixAlias;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Resolves a logger reference using the loggers as returned from {@link Debug} as well as the configured prefix and
 * exact aliases.
 * <p/>
 * Methods of this class are thread-safe.
 * 
 * @param <L> The logger type, as used by the underlying logging implementation
 */
public final class LogResolver<L> {
    /** An associated class should implement this interface. */
    public interface LogProvider<L> {
        /**
         * The name is used only in the initialization message printed when aliases are applied.
         */
        String getName();
        L createForPrintWriter(String loggerName, PrintWriter pw);
        L createForNamedLogWriter(NamedLogWriter w);
        /**
         * The provider receives unmodifiable views of the live collections, so it sees later alias
         * changes without holding a copy.
         */
        void onInitAliases(Set<? extends PrefixAlias<L>> prefixAliases, Map<String,L> exactAliases);
    }
    
    /**
     * Every created resolver is kept for the life of the class so that alias changes reach all of
     * them; instances are never removed.
     */
    private static final CopyOnWriteArrayList<LogResolver<?>> instances = new CopyOnWriteArrayList<LogResolver<?>>();
    
    /**
     * @param provider the log factory
     * @return a new LogResolver that will create logs using the given provider
     */
    public static final <L> LogResolver<L> createInstance(LogProvider<L> provider) {
        LogResolver<L> ret = new LogResolver<L>(provider);
        instances.add(ret);
        GetProperty logAliases = LoggingAdapterUtil.getCurrentLogAliases();
        // Aliases already configured before the resolver is created are applied at once, so a late
        // resolver matches earlier ones.
        if (logAliases != null) { ret.setAliases_(logAliases); }
        return ret;
    }
    
    /** Applies the given alias configuration to every created instance. */
    static final void onAliasesChanged(GetProperty aliasConfig) {
        for (LogResolver<?> i : instances) {
            i.setAliases_(aliasConfig);
        }
    }
    
    /** Maps the logger name (keys of {@link Debug}.streams) to the created logger */
    private final ConcurrentMap<String,L> name2logger = new ConcurrentHashMap<String,L>();
    /**
     * A LinkedHashSet keeps the configured order, and resolve returns the first prefix that
     * matches, so the order decides between overlapping prefixes.
     */
    private final Set<SimplePrefixAlias<L>> prefixAliases = new LinkedHashSet<SimplePrefixAlias<L>>();
    private final ConcurrentMap<String,L> exactAliases = new ConcurrentHashMap<String, L>();
    /** This reference is used when all else fails and is used from multiple threads */
    private final L sysErr;
    private volatile L err;
    private volatile L log;
    private final LogProvider<L> provider;
    private volatile boolean initialized = false;
    
    private LogResolver(LogProvider<L> logFactory) {
        this.provider = logFactory;
        this.sysErr = logFactory.createForPrintWriter("system.err", Debug.sysErrPrintWriter);
    }
    
    /**
     * Resolves a logging instance from a logger name.
     * <p/>
     * A logger resolved using this method is thread-safe.
     * 
     * @param name the logger name
     * @return the logging instance for the name
     */
    public final L resolve(String name) { // -- Thread-safe
        // Special case -- If is too early in initialization, Debug might have not initialized resources.  In that
        // case just use the system streams.
        if (!Debug.isInitialized()) { return this.sysErr; }
        initIfNeeded();
        // A null name and any name that matches nothing both fall back to the "log" logger.
        if (name == null) { return this.log; }
        L ret = this.name2logger.get(name);
        if (ret != null) { return ret; }
        ret = this.exactAliases.get(name);
        if (ret != null) { return ret; }
        // This set is iterated under the instance lock that setAliases_ holds while it clears and
        // refills it.
        synchronized (this) {
            for (PrefixAlias<L> a : this.prefixAliases) {
                if (name.startsWith(a.getAlias())) { return a.getLogger(); }
            }
        }
        return this.log;
    }
    
    /** @see #resolve(String) */
    private synchronized void initIfNeeded() { // -- Thread-safe
        // The volatile flag is set last, so a thread that sees it true also sees the loggers that
        // were filled in before it.
        if (this.initialized) { return; }
        for (Map.Entry<String,DebugWriter> name2writer : Debug.getStreams().entrySet()) {
            this.name2logger.put(name2writer.getKey(), this.provider.createForNamedLogWriter(name2writer.getValue()));
        }
        this.log = this.provider.createForPrintWriter("log", Debug.log);
        this.err = this.provider.createForPrintWriter("err", Debug.err);
        // By registering here, allows configuration to alias them to other loggers/logs
        this.name2logger.put("log", this.log);
        this.name2logger.put("err", this.err);
        this.initialized = true;
    }
    
    /**
     * Given a property group that contains <code>prefix</code>, and <code>exact</code> collections that define the
     * matching string and logger name, sets up logging.
     * <p/>
     * A logging instance initialized using this method is thread-safe.
     */
    private final synchronized void setAliases_(GetProperty aliasPrefixes) { // -- Thread-safe
        Debug.log.println("Initializing LogResolver for "+
                this.provider.getName());
        this.initIfNeeded();
        Set<SimplePrefixAlias<L>> newPrefixAliases = new LinkedHashSet<SimplePrefixAlias<L>>();
        ConcurrentMap<String,L> newExactAliases = new ConcurrentHashMap<String,L>();
        GetProperty props = aliasPrefixes.getNamespace("prefix");
        for (String prefixAliasPropName : props.getPropertyNames()) {
            String name = props.getProperty(prefixAliasPropName);
            // Alias targets that name no known logger are dropped without a message.
            L logger = this.name2logger.get(name);
            if (logger != null) {
                newPrefixAliases.add(new SimplePrefixAlias<L>(prefixAliasPropName, logger));
            }
        }
        props = aliasPrefixes.getNamespace("exact");
        for (String alias : props.getPropertyNames()) {
            String name = props.getProperty(alias);
            L logger = this.name2logger.get(name);
            if (logger != null) {
                newExactAliases.put(alias, logger);
            }
        }
        // The new sets are built in full first, so the clear-and-fill window here is as short as
        // possible.
        this.prefixAliases.clear();
        this.prefixAliases.addAll(newPrefixAliases);
        this.exactAliases.clear();
        this.exactAliases.putAll(newExactAliases);
        this.provider.onInitAliases(
                Collections.unmodifiableSet(this.prefixAliases)
              , Collections.unmodifiableMap(this.exactAliases));
    }
}
