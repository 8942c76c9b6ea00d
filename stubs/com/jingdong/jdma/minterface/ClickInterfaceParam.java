// Stand-in for the JDMA analytics SDK (not available from any registry): a click event.
package com.jingdong.jdma.minterface;

public class ClickInterfaceParam {
    public String event_id;
    public String pin;
    public String event_param;
    public String jsonParam;
}
