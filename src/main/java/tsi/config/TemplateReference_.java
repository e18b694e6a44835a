/*
 * Parses a template reference of the form "template#block" into a template name, a block name and
 * two flags, and keeps the original text as its identity. A doubled "##" before the block marks a
 * reference to that block in the super template. Parts are trimmed and empty parts become null. A
 * template name containing a dot counts as fully qualified. Equality and hashing use the exact
 * specification text, while compareTo ignores case. The two fullyQualify methods rewrite an
 * unqualified specification through SdlUtil and parse the result again.
 */
package tsi.config;

import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.SdlUtil;
import com.bralatix.sdk.sdl.TemplateReference;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.sdl.compile.SdlParser;

final public class TemplateReference_ implements TemplateReference {

  /**
   * Creates an instance from the specification.
   * 
   * @param templateSpec The specification.
   */
  public static final TemplateReference_ createInstance(String templateSpec) {
    Objects.requireNonNull(templateSpec, "template specification");
    // -- Split at the hashmark if present
    int pound = templateSpec.indexOf('#');

    // -- Extract the template name
    final String template = StringUtils
        .trimToNull(pound != -1 ? templateSpec.substring(0, pound) : templateSpec);
    // For example, "a.page" is fully qualified and "page" is not.
    final boolean fullyQualified = template != null && template.indexOf('.') != -1;

    // -- Extract the block name
    String block = StringUtils
        .trimToNull(pound != -1 ? templateSpec.substring(pound + 1) : null);

    // -- Is this referring to a block in the super template instance?
    final boolean superReference;
    // For "page##body", the text after the first '#' is "#body", so the second '#' is stripped,
    // leaving block "body" with superReference set.
    if (block != null && block.charAt(0) == '#') {
      block = block.substring(1);
      superReference = true;
    } else {
      superReference = false;
    }

    return new TemplateReference_(templateSpec, template, block, fullyQualified, superReference);
  }

  private TemplateReference_(String specification,
      String template, String block,
      final boolean fullyQualified, final boolean superReference) {
    this.specification = specification;
    this.template = template;
    this.block = block;
    this.fullyQualified = fullyQualified;
    this.superReference = superReference;
  }

  private final String specification;
  private final String template;
  private final String block;
  private final boolean fullyQualified;
  private final boolean superReference;

  /*
   * (non-Javadoc)
   * @see com.bralatix.sdk.sdl.TemplateReference#getName()
   */
  @Override
  public String getName() {
    return specification;
  }

  /*
   * (non-Javadoc)
   * @see com.bralatix.sdk.sdl.TemplateReference#getTemplate()
   */
  @Override
  public String getTemplate() {
    return template;
  }

  /*
   * (non-Javadoc)
   * @see com.bralatix.sdk.sdl.TemplateReference#getBlock()
   */
  @Override
  public String getBlock() {
    return block;
  }

  /*
   * (non-Javadoc)
   * @see com.bralatix.sdk.sdl.TemplateReference#isFullyQualified()
   */
  @Override
  public boolean isFullyQualified() {
    return fullyQualified;
  }

  /*
   * (non-Javadoc)
   * @see com.bralatix.sdk.sdl.TemplateReference#isSuperReference()
   */
  @Override
  public boolean isSuperReference() {
    return superReference;
  }

  /*
   * (non-Javadoc)
   * @see com.bralatix.sdk.sdl.TemplateReference#isSyntacticallyValid()
   */
  @Override
  public boolean isSyntacticallyValid() {
    // A reference needs at least one part, so "#" or blank text is not valid.
    return template != null || block != null;
  }

  /*
   * (non-Javadoc)
   * @see com.bralatix.sdk.sdl.TemplateReference#fullyQualify(com.bralatix.sdk.sdl.CompiledTemplate)
   */
  @Override
  public final TemplateReference fullyQualify(CompiledTemplate source) {
    // Qualified references are returned unchanged; others are rewritten against the source
    // template and parsed into a new instance.
    if (fullyQualified) {
      return this; // already fully qualified
    }

    return createInstance(
        SdlUtil.fullyQualifyInclude(source, specification));
  }

  @Override
  public final int hashCode() {
    return specification.hashCode();
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public final boolean equals(Object other) {
    if (other instanceof TemplateReference_ otherReference) {
      // getName returns the specification, so this compares exactly the same text that hashCode
      // uses.
      return specification.equals(otherReference.getName());
    }
    return false;
  }

  @Override
  public final int compareTo(TemplateReference other) {
    // Ignores case, so "A#b" and "a#b" compare as 0 even though equals treats them as different.
    return String.CASE_INSENSITIVE_ORDER.compare(specification, other.getName());
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    return specification;
  }

  public final TemplateReference_ fullyQualify(SdlParser.Callback callback) {
    if (fullyQualified) {
      return this; // already fully qualified
    }
    // Same as the other variant, but the current template name and import resolution come from the
    // parser callback.
    return createInstance(SdlUtil.fullyQualifyInclude(
        callback.getTemplate()::getTemplateName,
        callback::resolveImport,
        specification));
  }


}
