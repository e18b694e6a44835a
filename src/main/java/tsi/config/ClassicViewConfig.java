/*
 * Extends the ordinary view configuration with three printer factories, for entries, headers and
 * footers. The constructor resolves them once from the configuration under fixed keys, passing
 * NullPrinter.class for each. createViewAssembly gives ClassicViewAssembly method references to
 * those factories, so the assembly calls them later with itself as the argument. toString and the
 * holder's equals and hashCode all work over the same three creators.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.FooterPrinter;
import com.bralatix.sdk.view.HeaderPrinter;
import com.bralatix.sdk.view.NullPrinter;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.Objects;
import java.util.function.Function;

import tsi.sdk.Context_;
import tsi.sdk.view.ClassicViewAssembly;

/** @see ViewConfig
 */
@SuppressWarnings("deprecation")
@Deprecated
public final class ClassicViewConfig extends OrdinaryViewConfig {
	/**
	 * The same keys name the configuration entries and label the fields in the holder's toString.
	 */
	private static final String ENTRY_PRINTER = "entryprinter";
	private static final String HEADER_PRINTER = "headerprinter";
	private static final String FOOTER_PRINTER = "footerprinter";

	/**
	 * A non-static inner class, so each holder is bound to its enclosing config. equals and
	 * hashCode compare the three creators with Objects.equals and Objects.hash, so null creators
	 * compare without error.
	 */
	private final class ClassicViewGenerationElements {
		public final ViewConfig.ComponentObjectCreator<? extends EntryPrinter> entries;
		public final ViewConfig.ComponentObjectCreator<? extends HeaderPrinter> headers;
		public final ViewConfig.ComponentObjectCreator<? extends FooterPrinter> footers;

		private ClassicViewGenerationElements(
				 final ViewConfig.ComponentObjectCreator<? extends EntryPrinter> entries,
				 final ViewConfig.ComponentObjectCreator<? extends HeaderPrinter> headers,
				 final ViewConfig.ComponentObjectCreator<? extends FooterPrinter> footers) {
			this.entries = entries;
			this.headers = headers;
			this.footers = footers;
		}

		@Override
		public final String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append("ClassicViewGenerationElements:");
			// Produces text such as
			// "ClassicViewGenerationElements:entryprinter=X,headerprinter=Y,footerprinter=Z",
			// where X, Y and Z are the creators' own toString values.
			ret.append(ENTRY_PRINTER); ret.append("="); ret.append(entries); ret.append(',');
			ret.append(HEADER_PRINTER); ret.append("="); ret.append(headers); ret.append(',');
			ret.append(FOOTER_PRINTER); ret.append("="); ret.append(footers);
			return ret.toString();
		}

		@Override
		public final boolean equals(final Object other) {
			// instanceof is false for null, so equals(null) returns false without a cast.
			if (other instanceof ClassicViewGenerationElements) {
				ClassicViewGenerationElements otherClassics = (ClassicViewGenerationElements) other;
				return 	Objects.equals(entries, otherClassics.entries) &&
						Objects.equals(headers, otherClassics.headers) &&
						Objects.equals(footers, otherClassics.footers);
			}
			else
				return false;
		}

		@Override
		public final int hashCode() {
			// Hashes exactly the three fields that equals compares, which keeps the two
			// consistent.
			return Objects.hash(entries, headers, footers);
		}
	
		/**
		 * Each of the three create methods only delegates to its creator with the given assembly.
		 * Which printer comes back depends on the creator resolved in the constructor.
		 */
		public final EntryPrinter createEntryPrinter(final ViewAssembly assembly) {
			return entries.create(assembly);
		}

		public final HeaderPrinter createHeaderPrinter(final ViewAssembly assembly) {
			return headers.create(assembly);
		}

		public final FooterPrinter createFooterPrinter(final ViewAssembly assembly) {
			return footers.create(assembly);
		}
	}

	private final ClassicViewGenerationElements classicElements;
	public ClassicViewConfig(final Configuration config) {
		super(config);

		// The argument order must match the holder constructor's order: entries, then headers,
		// then footers.
		classicElements = new ClassicViewGenerationElements(
			getComponentObjectCreator(config, EntryPrinter.class, NullPrinter.class, ENTRY_PRINTER),
			getComponentObjectCreator(config, HeaderPrinter.class, NullPrinter.class, HEADER_PRINTER),
			getComponentObjectCreator(config, FooterPrinter.class, NullPrinter.class, FOOTER_PRINTER));
	}

	@Override
	public String toString() {
		// The result has the form of the parent's string followed by
		// ",classic={ClassicViewGenerationElements:...}".
		StringBuilder ret = new StringBuilder(super.toString());
		ret.append(",classic={");
		ret.append(classicElements);
		ret.append('}');

		return ret.toString();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected final ClassicViewAssembly createViewAssembly(final Context_ ctx,
														   final Skin skin,
														   final Function<ViewAssembly, TractionView> viewCreator,
														   final Function<ViewAssembly, TitleProvider> getTitles) {

		// The bound references run only when the assembly invokes them, so no printer is built
		// during this call.
		return new ClassicViewAssembly(ctx, skin, this, viewCreator, getTitles,
				classicElements::createEntryPrinter, classicElements::createHeaderPrinter, classicElements::createFooterPrinter);
	}
}
