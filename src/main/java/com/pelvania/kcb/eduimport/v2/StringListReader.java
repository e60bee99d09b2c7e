/*
 * Exposes a list of strings as one continuous character stream, keeping the current element index
 * and the offset within it so that each read resumes where the last one stopped. Elements are cast
 * to String as they are read.
 */
package com.pelvania.kcb.eduimport.v2;

import java.io.Reader;
import java.util.List;

/** Reader over a list of string segments, without joining them into one String. */
final class StringListReader extends Reader {
    private final List segments; private int segment=0, offset=0;
    StringListReader(List segments){this.segments=segments;}
    /**
     * Empty elements are skipped, and -1 is returned only when no character could be copied. For
     * example, with ["ab", "", "cde"], read(buf, 0, 4) returns 4 ("abcd"), the next read returns 1
     * ("e"), and the one after returns -1.
     */
    @Override public int read(char[] target,int start,int length){if(target==null)throw new NullPointerException("target");if(start<0||length<0||start>target.length-length)throw new IndexOutOfBoundsException();if(length==0)return 0;int done=0;while(done<length&&segment<segments.size()){
        String part=(String)segments.get(segment); if(offset>=part.length()){segment++;offset=0;continue;} int n=Math.min(length-done,part.length()-offset); part.getChars(offset,offset+n,target,start+done); offset+=n; done+=n;}
        return done==0?-1:done;}
    /**
     * Nothing is held, so close does nothing.
     */
    @Override public void close(){}
}
