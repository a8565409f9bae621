/*
 * Tests the message paths between native code and the script side: TrainMudel's sendMsg and
 * getMsg, and MyEventManager's named channels. They check that sendMsg calls back only when the
 * module was built with a WXSDKInstance, that getMsg hands on each non-empty string unchanged, and
 * that a posted message reaches only the listeners of its own channel.
 */
package com.raltavio.yk_gym_app;

import static org.junit.Assert.assertEquals;

import com.raltavio.unipose.TrainMudel;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScriptChannelTest {

    @Test
    public void sendMsgCallsBackOnlyWithAnInstance() {
        List<Object> sent = new ArrayList<>();
        // Built without an instance, the module never calls the callback.
        new TrainMudel().sendMsg("{\"cmd\":\"poseMsg\"}", sent::add);
        assertEquals(0, sent.size());
        new TrainMudel(new WXSDKInstance()).sendMsg("{\"cmd\":\"poseMsg\"}", sent::add);
        assertEquals(List.of("{\"cmd\":\"poseMsg\"}"), sent);
    }

    @Test
    public void getMsgHandsOnEveryNonEmptyMessage() {
        List<String> handled = new ArrayList<>();
        TrainMudel module = new TrainMudel(new WXSDKInstance());
        module.setTrainInteface(handled::add);
        // The empty message is not passed on, while malformed JSON is, unchanged.
        module.getMsg("");
        module.getMsg("{\"cmd\":\"stopMsg\"}");
        module.getMsg("{not json");
        assertEquals(List.of("{\"cmd\":\"stopMsg\"}", "{not json"), handled);
    }

    @Test
    public void channelsDeliverToTheirOwnListenersOnly() {
        List<Object> onA = new ArrayList<>();
        List<Object> onB = new ArrayList<>();
        MyEventManager.getMyEventManager().addListener(onA::add, "channel-a");
        MyEventManager.getMyEventManager().addListener(onB::add, "channel-b");
        Object msg = new Object();
        MyEventManager.postMsg(msg, "channel-a");
        // A channel with no listeners is skipped without error, and channel-b stays empty.
        MyEventManager.postMsg("nobody", "channel-c");
        assertEquals(List.of(msg), onA);
        assertEquals(0, onB.size());
    }
}
