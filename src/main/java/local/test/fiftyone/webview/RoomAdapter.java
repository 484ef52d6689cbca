/*
 * Patches selected JavaScript bundles by exact text substitution before they reach the WebView, so
 * that they call an optional window.__wvRooms hook. apply chooses a branch from the path and from
 * marker strings that must all be present in the body, then hands target and replacement pairs to
 * adapt, which changes nothing unless every target is unique. Each branch returns the original
 * byte array whenever no rule applied, and re-encodes the text as UTF-8 otherwise.
 */
package local.test.fiftyone.webview;

import java.nio.charset.StandardCharsets;

final class RoomAdapter {
    private RoomAdapter() {}

    static byte[] apply(String path, byte[] body) {
        // Only .js bodies of at most 180000 bytes are considered; anything else comes back as the
        // same array.
        if (!path.endsWith(".js") || body.length > 180000) return body;
        if (!path.contains("/LiveView-") && !path.contains("/LiveRoom-") && !path.contains("/liveRelay-") && !path.contains("/relay-live-")) return body;
        String source = new String(body, StandardCharsets.UTF_8), updated = source;
        // A body that already mentions __wvRooms is returned untouched, so output this class
        // produced is not patched a second time.
        if (source.contains("__wvRooms")) return body;
        if (path.contains("/relay-live-") && source.contains("function requestPage(params, offset)") && source.contains("function directoryPage(")) {
            // The first pair sends every call to requestPage. The second falls back to wvTimeout
            // when AbortSignal.timeout is not a function.
            updated = adapt(updated, "id ? requestPage(params,offset) : listPage(params,offset)", "requestPage(params,offset)",
                    "signal:AbortSignal.timeout(timeoutMs)", "signal:typeof AbortSignal.timeout==='function'?AbortSignal.timeout(timeoutMs):wvTimeout(timeoutMs)");
            // Identity comparison works here because adapt returns the very same String instance
            // when it declines; any applied rule yields a new instance.
            if (updated != source) {
                if (updated.contains("String(offset + data.limit)") && updated.contains("const params = new URLSearchParams({")) {
                    // Applied only when both markers exist. It lowers the first page without an id
                    // from a limit of 20 to 12.
                    updated = updated.replace("const offset = Number(cursor ?? 0);", "const offset = Number(cursor ?? 0);if(!id&&offset===0&&limit===20)limit=12;");
                }
                // Unlike adapt, these replace calls hit every occurrence and silently do nothing
                // when the target is absent. The second one waits 360 ms and pushes ep back onto
                // the list once, when there is a single endpoint, no id, a 502, 503 or 504 status
                // and no Retry-After header.
                updated = updated.replace("const endpoints = liveEndpoints();", "const endpoints = liveEndpoints();if(!params.has('id')&&window.__wvRooms&&window.__wvRooms.warm)window.__wvRooms.warm();")
                        .replace("if (!response.ok) { lastErr", "if (!response.ok) { if(endpoints.length===1&&!params.has('id')&&[502,503,504].includes(response.status)&&!(response.headers&&response.headers.get('Retry-After'))){await new Promise(resolve=>setTimeout(resolve,360));endpoints.push(ep);} lastErr");
            }
            // Appended only when patching happened, because the rewritten signal expression calls
            // wvTimeout.
            if (updated != source) updated += "\nfunction wvTimeout(ms){const c=new AbortController();setTimeout(()=>c.abort(),ms);return c.signal}\n";
            return updated == source ? body : updated.getBytes(StandardCharsets.UTF_8);
        }
        if (path.contains("/liveRelay-") && source.contains("directoryPage as r") && source.contains("const a=(...o)=>")) {
            // List calls without an id are piped through window.__wvRooms.screen when the hook
            // exists. The branch that caught errors and retried through t is removed.
            updated = adapt(updated, "e()?r(...o).catch(()=>t(...o)):r(...o)", "window.__wvRooms&&!(o[0]||{}).id?r(...o).then(window.__wvRooms.screen):r(...o)");
            if (updated != source) updated += "\n;window.__wvRooms&&(window.__wvRooms.lookup=r);\n";
            return updated == source ? body : updated.getBytes(StandardCharsets.UTF_8);
        }
        if (path.contains("/LiveView-") && source.contains("I as Ve") && source.contains("function S(){return F()&&!T.open}") && source.contains("function te(o)")) {
            // All ten pairs must each occur exactly once, or the bundle is served unchanged. One
            // pair, for example, makes a page at offset 0 expire Date.now()+15000 ms after load.
            updated = adapt(updated,
                "kind:\"live\",prefetch:!0",
                "kind:\"live\",prefetch:!1",
                "A=de.expiresAt",
                "A=de.offset===0?Date.now()+15000:A",
                "w(S,o=>{o&&A&&Date.now()>=A&&(A=0,h.value={...O(\"live:\"+v.value)})})",
                "w(S,wvResume);function wvResume(){if(!document.hidden&&S()&&A&&Date.now()>=A){A=0;h.value={...O('live:'+v.value)}}}document.addEventListener('visibilitychange',wvResume);_e(()=>document.removeEventListener('visibilitychange',wvResume))",
                "b=$e(p,le,m,F)",
                "wv=window.__wvRooms,wvRev=r(0),wvRows=Ve(()=>{wvRev.value;return wv?wv.filter(m.value):m.value}),b=$e(p,le,wvRows,F)",
                "Ee(p,oe,{state:",
                "if(wv){const dispose=wv.list(()=>{wvRev.value++},()=>S()&&z.value,()=>{if(!D.value&&!k.value&&V.value&&wvRows.value.length<12)j()});_e(dispose);w(wvRows,()=>wv.fill())}Ee(p,oe,{state:",
                "count:m.value.length",
                "count:wvRows.value.length",
                "\"data-feed-card\":\"\",class:\"lvcard\"",
                "\"data-feed-card\":\"\",\"data-wv-room\":s.id,class:\"lvcard\"",
                "style:$(se(s)),onClick:C=>te(s)",
                "style:$(wv&&s.img&&!s.imgReady&&!s.wvChecked?{...se(s),pointerEvents:'none','--wv-info':'hidden'}:se(s)),onClick:C=>(!wv||!s.img||s.imgReady||s.wvChecked)&&te(s)",
                "onLoad:C=>s.imgReady=!0,onError:H",
                "onLoad:C=>s.imgReady=!0,onError:C=>wv?wv.failed(C.target,s.id,H,C,()=>{s.wvChecked=true;H(C)}):H(C)",
                "function te(o){",
                "function te(o){if(wv&&wv.blocked(o.id))return;");
            return updated == source ? body : updated.getBytes(StandardCharsets.UTF_8);
        }
        if (path.contains("/LiveRoom-") && source.contains("function zt(n)") && source.contains("function Xe(){We()") && source.contains("function Me(){return h.value[S.value]") && source.contains("function Ft(n)") && source.contains("ut(")) {
            // The last pair registers wv.room when the hook exists. A negative index n calls Xe.
            // Otherwise the list scrolls to clientHeight*n, so n=2 at a height of 800 scrolls to
            // 1600, before zt(n) runs.
            updated = adapt(updated,
                "if(!B(L))return;_e(K)",
                "if(!B(L))return;window.__wvRooms&&W&&window.__wvRooms.denied(W.id,K);_e(K)",
                "if(!B(O))return;_e(E)",
                "if(!B(O))return;window.__wvRooms&&window.__wvRooms.denied(W.id,E);_e(E)",
                "function Tn(){A&&",
                "function Tn(){if(A&&window.__wvRooms)window.__wvRooms.verify(Me().id);A&&",
                "onEnded:o[5]||(o[5]=u=>{",
                "onEnded:o[5]||(o[5]=u=>{if(window.__wvRooms)window.__wvRooms.verify(Me().id);",
                "Ae(()=>t.room,Ft,",
                "const wv=window.__wvRooms;if(wv){const stop=wv.room(()=>d.value&&!E.value&&!s.open&&!g.value&&T.value?T.value.id:null,()=>h.value.map(x=>x.id),n=>{if(n<0){Xe();ut('\u76f4\u64ad\u5df2\u7ed3\u675f');return}it();xe(true);clearTimeout(De);if(m.value)m.value.scrollTop=m.value.clientHeight*n;zt(n);ut('\u76f4\u64ad\u5df2\u7ed3\u675f\uff0c\u5df2\u5207\u6362\u5230\u4e0b\u4e00\u95f4')});gt(stop)}Ae(()=>t.room,Ft,");
            return updated == source ? body : updated.getBytes(StandardCharsets.UTF_8);
        }
        return body;
    }

    // Applies the (target, replacement) pairs only if every target occurs exactly once; otherwise returns the source unchanged.
    private static String adapt(String source, String... rules) {
        // Rules must alternate target and replacement. The first pass only checks, so no
        // replacement starts until every target is known to be unique, and a partial patch cannot
        // occur.
        for (int i = 0; i < rules.length; i += 2) {
            int first = source.indexOf(rules[i]);
            // Example: a target found at index 10 and again at 50 gives indexOf 10 and lastIndexOf
            // 50, so the source comes back unchanged.
            if (first < 0 || first != source.lastIndexOf(rules[i])) return source;
        }
        for (int i = 0; i < rules.length; i += 2) source = source.replace(rules[i], rules[i + 1]);
        return source;
    }
}
