/*
 * Packs many one-argument lambdas into one class, using the opcode fixed at construction to pick
 * the target on each invoke. Targets include hex-byte formatters, map-entry describers, CSV
 * escapers, JSON and WebSocket client setup, and transaction key selectors. Every case casts its
 * argument to the type its target expects, so a mismatched argument throws ClassCastException.
 */
package xts.keys;

import Q3.h_2;

import W2.i_2;
import W2.p_2;

import b3.f_2;

import io.ktor.client.HttpClientConfig;

import java.util.Map;

import m3.c_2;

import xts.msg.Link;
import xts.msg.MsgStore;
import xts.node.Export;
import xts.node.Replies;
import xts.node.WsNode;
import xts.tx.TxCodec;

import y3.w_2;

/** Single function object that dispatches to one of several lambdas chosen by its opcode. */
public final class DispatchFunction implements c_2 {
    public final int opcode;

    public DispatchFunction(int i) {
        this.opcode = i;
    }

    @Override
    public final Object invoke(Object obj) {
        // Opcodes 0 to 12 each name one target. Any other value, including a negative one, falls
        // to the default branch.
        switch (this.opcode) {
            case 0:
                return MacKt.formatHexByte((p_2) obj);
            case 1:
                return Link.formatHexByte((p_2) obj);
            case 2:
                return MsgStore.describeLink((Map.Entry) obj);
            case 3:
                return MsgStore.formatHexByte((p_2) obj);
            case 4:
                return MsgStore.describeEntry((Map.Entry) obj);
            case 5:
                return MsgStore.describeMark((Map.Entry) obj);
            case 6:
                return Export.escapeCsvValue((String) obj);
            case 7:
                return Export.escapeCsvCell((String) obj);
            case 8:
                return Replies.configureJson((h_2) obj);
            case 9:
                return WsNode.configureWebSockets((HttpClientConfig) obj);
            case 10:
                return TxCodec.formatHexByte((p_2) obj);
            case 11:
                return TxCodec.typeCodeKey((i_2) obj);
            case 12:
                return TxCodec.nthKey((i_2) obj);
            default:
                // Returns the element only when it is a w_2, and null otherwise. A null argument
                // also yields null.
                f_2 element = (f_2) obj;
                if (element instanceof w_2) {
                    return (w_2) element;
                } else {
                    return null;
                }
        }
    }
}
