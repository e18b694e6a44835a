/*
 * Records which template blocks SDL evaluation referenced, which block references the parser saw
 * as possible, and which references failed, so that they can be printed as a per-template report.
 * The static add methods first fully qualify each reference against its template or parser
 * callback, then record it in the shared SdlReferenceSet instance. The add methods do not check
 * the enabled flag. That flag is only read by isEnabled and published to templates by modifyScope,
 * together with the rendered report. Turning tracing on and calling reset both clear the SDL
 * caches.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.TemplateReference;
import com.bralatix.sdk.util.StringWriteUtil;

import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;

import tsi.admin.ServerAdmin;
import tsi.config.TemplateReference_;
import tsi.sdk.sdl.compile.SdlParser;

public class SdlTrace_
{
	/**
	 * Only setEnabled writes this flag, and modifyScope exposes it to templates as "t" or "f".
	 */
	private static boolean enabled_ = false;
	
	public static final class SdlReferenceSet
	{
		/**
		 * reset swaps in a fresh set instead of clearing the maps, so every reference recorded in
		 * the old instance is discarded with it.
		 */
		private static volatile SdlReferenceSet instance_ = new SdlReferenceSet();
		
		/**
		 * Maps each template name to the references recorded by addReference; the TreeMap and
		 * TreeSets keep the report sorted.
		 */
		private final TreeMap<String, TreeSet<TemplateReference>> actual
			= new TreeMap<String, TreeSet<TemplateReference>>();
		
		private final TreeMap<String, TreeSet<TemplateReference>> possible
			= new TreeMap<String, TreeSet<TemplateReference>>();
		
		private final TreeMap<String, TreeSet<TemplateReference>> broken
			= new TreeMap<String, TreeSet<TemplateReference>>();
		
		/**
		 * Holds per-reference hit counts for actual references; an absent key means zero, as
		 * getCount shows.
		 */
		private final HashMap<TemplateReference, Integer> counts
			= new HashMap<TemplateReference, Integer>();
		
		public static final SdlReferenceSet get()
		{
			return instance_;
		}
		
		public static void reset()
		{
			instance_ = new SdlReferenceSet();
		}
		
		public synchronized void addReference(TemplateReference reference)
		{
			getReferencesForTemplate(actual, reference).add(reference);
			// The first add of a reference stores 1 and a second add of an equal reference stores
			// 2.
			incrementCount(reference);
		}
		
		private synchronized void incrementCount(TemplateReference reference)
		{
			Integer count = counts.get(reference);
			if (count == null)
				count = Integer.valueOf(0);
			count = Integer.valueOf(count.intValue() + 1);
			
			counts.put(reference, count);
		}
		
		private synchronized int getCount(TemplateReference reference)
		{
			Integer count = counts.get(reference);
			return count != null
				? count.intValue()
				: 0;
		}
		
			//this reference is assumed to have been fully qualified.
		public synchronized void addPossibleReference(TemplateReference reference)
		{
			getReferencesForTemplate(possible, reference).add(reference);
		}
		
			//this reference is assumed to have been fully qualified.
		public synchronized void addBrokenReference(TemplateReference reference)
		{
			getReferencesForTemplate(broken, reference).add(reference);
		}
		
		private synchronized TreeSet<TemplateReference> getReferencesForTemplate(
			TreeMap<String, TreeSet<TemplateReference>> from,
			TemplateReference reference)
		{
			// Creates the empty set the first time a template name is seen, so callers can add
			// without a null check.
			return from.computeIfAbsent(reference.getTemplate(), k -> new TreeSet<TemplateReference>());
		}
		
		/**
		 * For each template with actual references, prints the blocks in four groups: actual
		 * (count#block), possible (*block), defined but unreferenced (-block) and broken (!block).
		 * printedBlocks makes each block name appear only in the first group that lists it.
		 */
		private synchronized void dump(SdlFactory sdl, PrintWriter out)
		{
			TreeSet<String> keys = new TreeSet<String>( actual.keySet() ); 
			for (String templateName : keys)
			{
				TreeSet<TemplateReference> actualBlocks
					= new TreeSet<TemplateReference>(actual.get(templateName));
				
				HashSet<String> printedBlocks = new HashSet<String>();
				
				out.println("<h3>" + templateName + "</h3>");
				
				for (TemplateReference ref : actualBlocks)
				{
					String block = ref.getBlock();
					// A null block is printed as an empty name after the count, while the later
					// groups skip null blocks entirely.
					if (block == null)
						block = "";
					
					printedBlocks.add(block);
					
					out.println("<span class=\"count\">" + getCount(ref) + "</span>#" + block);
				}
				
				out.println();
				
				TreeSet<TemplateReference> possibleReferences = possible.get(templateName);
				if (possibleReferences != null)
				{
					for (TemplateReference ref : possibleReferences)
					{
						String block = ref.getBlock();
						
						if (block != null && !printedBlocks.contains(block))
						{
							printedBlocks.add(block);
							out.println( "*" + block );
						}
					}
				}
				
				out.println();
				
				// If the factory cannot supply the compiled template, the unreferenced "-" group
				// is left out for that template.
				CompiledTemplate template = sdl.getCompiledTemplate(templateName);
				if (template != null)
				{
					TreeSet<String> all = new TreeSet<String>();
					((AbstractCompiledTemplate)template).getAllBlockNames(all);
					for (String block : all)
					{
						if (!printedBlocks.contains(block))
						{
							printedBlocks.add(block);
							out.println( "-" + block );
						}
					}
				}
				
				out.println();
				
				TreeSet<TemplateReference> brokenReferences = broken.get(templateName);
				if (brokenReferences != null)
				{
					for (TemplateReference ref : brokenReferences)
					{
						String block = ref.getBlock();
						
						if (block != null && !printedBlocks.contains(block))
						{
							printedBlocks.add(block);
							out.println( "!" + block );
						}
					}
				}
			}
		}
	}
	
	public static final boolean isEnabled()
	{
		return enabled_;
	}
	
	public static final void setEnabled(boolean enabled)
	{
		// Caches are cleared only on the change from off to on; enabling twice or disabling leaves
		// them alone.
		if (enabled && !enabled_)
			ServerAdmin.clearCaches(EnumSet.of(CacheType.SDL));
		enabled_ = enabled;
	}
	
	public static final void reset()
	{
		SdlReferenceSet.reset();
		ServerAdmin.clearCaches(EnumSet.of(CacheType.SDL));
	}
	
	public static final void modifyScope(Scope scope)
	{
		scope.setVariable("sdl.trace.enabled", isEnabled() ? "t" : "f");
		// The report is rendered when this method runs, so it reflects only the references
		// recorded up to that moment.
		scope.setVariable("sdl.trace.output",
			StringWriteUtil.getPrintedString(
				(PrintWriter pw) ->
					SdlReferenceSet.get().dump(scope.getContext().getSdlFactory(), pw)
				)
			);
	}
	
	public static void addReference(AbstractCompiledTemplate container, TemplateReference reference)
	{
		// fullyQualify returns the reference to record, which replaces the parameter.
		reference = reference.fullyQualify(container);
		
		SdlReferenceSet.get().addReference(reference);
	}
	
	public static void addBrokenReference(AbstractCompiledTemplate container, TemplateReference reference)
	{
		reference = reference.fullyQualify(container);
		
		SdlReferenceSet.get().addBrokenReference(reference);
	}
	
	/**
	 * Parser-time variant that qualifies against the parser callback instead of a compiled
	 * template.
	 */
	public static void addPossibleReference(SdlParser.Callback callback, TemplateReference_ reference)
	{
		reference = reference.fullyQualify(callback);
		
		SdlReferenceSet.get().addPossibleReference(reference);
	}
}
