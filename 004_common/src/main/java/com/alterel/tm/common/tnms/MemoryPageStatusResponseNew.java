/*
 * Reply body tagged TYPE_MEMORY_PAGE_STATUS_RESPONSE_NEW: an unsigned byte page count followed by
 * the decoded PageStatus list. The parent's junk field is not listed in its structure.
 */
package com.alterel.tm.common.tnms;

import java.util.List;

import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpTag(TNMSMessage.TYPE_MEMORY_PAGE_STATUS_RESPONSE_NEW)
@JumpStructure(fields = {
        "pageCount",
        "pages"
})
public class MemoryPageStatusResponseNew extends MemoryPageStatusResponse {

    @JumpByte
    @JumpUnsigned
    public short pageCount;

    // pageCount is stored as given; the caller keeps it consistent with pages, because nothing
    // here checks it against pages.size().
    public MemoryPageStatusResponseNew(short pageCount, List<PageStatus> pages) {
        this.pageCount = pageCount;
        this.pages = pages;
    }

    public MemoryPageStatusResponseNew() {
    }

    @Override
    public short getPagesCount() {
        return pageCount;
    }

}
