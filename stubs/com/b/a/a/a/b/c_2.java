// Stand-in for Universal Image Loader's Md5FileNameGenerator (obfuscated com.b.a.a.a.b.c); is UIL 1.9.5's own.
package com.b.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c_2 extends Md5FileNameGenerator {
}
