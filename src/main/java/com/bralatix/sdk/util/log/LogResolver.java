package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetProperty;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * resolver for different type of logging adapter
 *
 * @param <L> type of logger
 */
public final class LogResolver<L> {
	//------------------------------------------
	//NESTED
	public interface LogProvider<L> {
		public String getName();
		public L createForPrintWriter(final String optLabel, final PrintWriter out);
		public L createForNamedLogWriter(final NamedLogWriter debugWriter);
		public void onInitAliases(final Set<? extends LoggingAdapterUtil.PrefixAlias<L>> prefixAliases, final Map<String,L> exactAliases);
	}

//------------------------------------------
	//FACTORY
	private static final CopyOnWriteArrayList<LogResolver<?>> instances = new CopyOnWriteArrayList<LogResolver<?>>();
	/**
	 * Each resolver is registered globally so later alias changes reach it; aliases already set
	 * are applied immediately.
	 */
	public static final <L> LogResolver<L> createInstance(final LogProvider<L> provider) {
		final LogResolver<L> ret = new LogResolver<>(provider);
		instances.add(ret);
		final GetProperty logAliases = LoggingAdapterUtil.getCurrentLogAliases();
		if (logAliases != null) {
			ret.setAliases_(logAliases);
		}
		return ret;
	}

	static final void onAliasesChanged(final GetProperty logAliases) {
		for (final LogResolver<?> resolver: instances) {
			resolver.setAliases_(logAliases);
		}
	}

//------------------------------------------
	//DATA
	private final ConcurrentMap<String, L> name2logger = new ConcurrentHashMap<>();
	/**
	 * This set is not thread-safe; resolve iterates it holding the same lock that setAliases_ holds
	 * while it clears and refills it.
	 */
	private final Set<LoggingAdapterUtil.SimplePrefixAlias<L>> prefixAliases = new LinkedHashSet<>();
	
	private final ConcurrentMap<String, L> exactAliases = new ConcurrentHashMap<>();
	private final LogProvider<L> provider;

	private final L sysErr;
	private volatile L err;
	private volatile L log;
	private volatile boolean initialized = false;
	
//------------------------------------------
	//CONSTRUCTION
	/**
	 * Internal construtor, use static createInstance instead.
	 * @param provider
	 */
	private LogResolver(final LogProvider<L> provider) {
		this.provider = provider;
		// Created eagerly so resolve has a logger to return before Debug is initialized.
		this.sysErr = provider.createForPrintWriter("system.err", Debug.sysErrPrintWriter);
	}

//------------------------------------------
	//METHODS

	/**
	 *
	 * @return L the logger for the given name; the system.err logger before Debug is initialized, the default log if nothing matches
	 */
	public final L resolve(final String name) {
		// Before Debug is ready, every name maps to the system.err logger, and no lazy
		// initialization happens yet.
		if (!Debug.isInitialized()) {
			return sysErr;
		}
		
		initIfNeeded();

		L ret;
		// Lookup order: null name gives the default log, then exact writer name, then exact alias,
		// then first matching prefix alias in insertion order, else the default log.
		if (name == null) {
			ret = log;
		} else if ((ret = name2logger.get(name)) != null) {
			//result from exact writer name
		} else if ((ret = exactAliases.get(name)) != null) {
			//result found in exact aliases
		} else {
			//result found in prefix aliases, resolve...
			ret=log;
			synchronized (this) {
				for (final LoggingAdapterUtil.PrefixAlias<L> prefixAlias: prefixAliases) {
					// Prefixes end with "." so "com.foo" matches "com.foo.Bar" but not "com.foobar".
					if (name.startsWith(prefixAlias.getAlias())) {
						return prefixAlias.getLogger();
					}
				}
			}
		}
		return ret;
	}
	
	//------------------------------------------
	//UTIL: 
	
	/**
	 * Lazy initialization, only on first request. 
	 * Synchronized, so only 1 thread can create these new instances
	 */
	private synchronized void initIfNeeded() {
		// Runs once; writers added to Debug after this call never get a logger here.
		if (initialized) return;
		
		
		//create a logger for each debug writer
		for (final Map.Entry<String, DebugWriter> name2writer: Debug.getWriters().entrySet()) {
			name2logger.put(name2writer.getKey(), provider.createForNamedLogWriter(name2writer.getValue()));
		}
		
		//copy log/err
		this.log = provider.createForPrintWriter("log", Debug.log);
		this.err = provider.createForPrintWriter("err", Debug.err);
		
		// "log" and "err" are registered as writer names too, so aliases may target them.
		this.name2logger.put("log", this.log);
		this.name2logger.put("err", this.err);
		
		initialized = true;
		
	}
	
	private final synchronized void setAliases_(final GetProperty aliasConfig) {
		Debug.log.println("Initializing LogResolver for " + provider.getName());
		//first make sure all debug writers are resolved
		initIfNeeded();
		
		final Set<LoggingAdapterUtil.SimplePrefixAlias<L>> newPrefixAliases = new LinkedHashSet<>();
		final ConcurrentMap<String, L> newExactAliases = new ConcurrentHashMap<>();
		
		final GetProperty prefixes = aliasConfig.getNamespace(LoggingAdapterUtil.ALIASES_NS_PREFIX);
		for (final String prefixAliasPropName : prefixes.getPropertyNames()) {
			//e.g. com.mchange=com.mchange
			final String name = prefixes.getProperty(prefixAliasPropName);
			// Alias entries naming an unknown writer are dropped silently.
			final L logger = name2logger.get(name);
			if (logger != null) {
				newPrefixAliases.add(new LoggingAdapterUtil.SimplePrefixAlias<L>(prefixAliasPropName, logger));
			}
		}
		
		final GetProperty exactNames = aliasConfig.getNamespace(LoggingAdapterUtil.ALIASES_NS_EXACT);
		for (final String alias: exactNames.getPropertyNames()) {
			//e.g. org.mortbay.log = org.mortbay.log
			final String name = exactNames.getProperty(alias);
			final L logger = name2logger.get(name);
			if (logger != null) newExactAliases.put(alias,logger);
		}
		
		// Built into new collections first, then swapped in, so a bad config leaves nothing
		// half-read; the swap itself still clears before adding.
		prefixAliases.clear();
		prefixAliases.addAll(newPrefixAliases);
		
		exactAliases.clear();
		exactAliases.putAll(newExactAliases);
		
		// Provider receives read-only live views, not snapshots, so later alias changes show
		// through them.
		provider.onInitAliases(Collections.unmodifiableSet(prefixAliases), Collections.unmodifiableMap(exactAliases));
	}
}
