package com.baidu.platformsdk.obf;

import com.bridetra.platform.util.ResourceUtil;

/**
 * Resource ids by name, as ResourceUtil finds them.
 */
public class ResUtils extends ResourceUtil {
}
