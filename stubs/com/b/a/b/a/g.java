// Stand-in for Universal Image Loader's QueueProcessingType (obfuscated com.b.a.b.a.g); same constants as UIL 1.9.5's.
package com.b.a.b.a;

public enum g {
    FIFO, LIFO
}
