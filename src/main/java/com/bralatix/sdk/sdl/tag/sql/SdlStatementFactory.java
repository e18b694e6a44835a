package com.bralatix.sdk.sdl.tag.sql;

import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * The statement of a db.query or db.update tag: the SQL of its "sql" attribute, on the connection of the enclosing
 * db.connect tag, with the arguments of its typed attributes (e.g. varchar="..." int="...") when prepared="true".
 */
final class SdlStatementFactory extends AbstractSdlStatementFactory {

    SdlStatementFactory(Tag tag, Scope scope) {
        super(tag, scope, 0);
    }

    @Override
    protected String getInitSql() {
        return tag.getAttributeValue("sql", scope);
    }
}
