/*
 * Callback that receives a map of named values through executive.
 */
package com.melvino.gmf.common;

import java.util.HashMap;

public interface IActiveCallBack {
    void executive(HashMap<String,Object> objectHashMap );
}
