/*
 * Parses an include name of the form 'template#block' into its parts once, at construction. A
 * block written with a doubled '#' marks a super reference, and a template part containing a dot
 * counts as fully qualified. Equality and hash use the full name exactly, while ordering compares
 * names ignoring case.
 */
package tsi.config;

import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.SdlReference;

import org.apache.commons.lang3.StringUtils;

public final class SdlReference_ implements SdlReference
{
    private final String name;
    private final String template;
    private final String block;

    private final boolean isFullyQualified;
    private final boolean isSuperReference;

    public SdlReference_(String name)
    {
        this.name = name;

        int pound = name.indexOf('#');
        String template = StringUtils.trimToNull(pound != -1 ? name.substring(0, pound) : name);
        // Simplistic test for now.
        this.isFullyQualified = (template != null && template.indexOf('.') != -1);
        this.template = template;

        // 'a.b#c' gives template 'a.b' and block 'c'; '##c' gives no template, block 'c' and a
        // super reference. trimToNull never leaves an empty block, so charAt(0) always has a
        // character.
        String block = StringUtils.trimToNull(pound != -1 ? name.substring(pound + 1) : null);
        if (block != null && block.charAt(0) == '#')
        {
            block = block.substring(1);
            this.isSuperReference = true;
        }
        else
            this.isSuperReference = false;

        this.block = block;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public String getTemplate()
    {
        return this.template;
    }

    @Override
    public String getBlock()
    {
        return this.block;
    }

    @Override
    public boolean isFullyQualified()
    {
        return this.isFullyQualified;
    }

    @Override
    public boolean isSuperReference()
    {
        return this.isSuperReference;
    }

    @Override
    public boolean isValid()
    {
        // A bare '#' or a blank name has neither part and is invalid.
        return (this.template != null || this.block != null);
    }

    @Override
    public SdlReference fullyQualify(CompiledTemplate source)
    {
        if (this.isFullyQualified)
            return this;

        // Qualifies the whole name, block suffix included, and reparses it into a new reference.
        String fqName = SdlFactory_.fullyQualifyInclude_(source, this.name);
        return new SdlReference_(fqName);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof SdlReference_)
        {
            SdlReference_ otherReference = (SdlReference_)other;

            if (this.name.equals(otherReference.getName()))
                return true;
        }
        return false;
    }

    @Override
    public int compareTo(SdlReference other)
    {
        return String.CASE_INSENSITIVE_ORDER.compare(this.name, other.getName());
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
