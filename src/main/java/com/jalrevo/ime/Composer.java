package com.jalrevo.ime;

import com.jalrevo.ime.engine.Decoder;
import com.jalrevo.ime.engine.Shuangpin;
import com.jalrevo.ime.engine.UserDict;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * IME core logic: key buffer, Decoder candidates, progressive pick/auto-commit, prediction.
 * Text is committed through the {@link Out} callback.
 */
public final class Composer {

    /** Candidate kind. */
    public static final int K_DEC = 0, K_EN = 1, K_EMOJI = 2, K_QUICK = 3, K_SPECIAL = 4, K_RAW = 5, K_PRED = 6, K_COMP = 7;

    /** Candidate item. */
    public static final class Item {
        public final int kind;
        public final String text;
        /** K_COMP source key. */
        String ckey;
        /** K_COMP source word id, -1 when unknown. */
        int cword = -1;
        public final Decoder.Cand cand; // K_DEC only

        Item(int kind, String text, Decoder.Cand cand) {
            this.kind = kind; this.text = text; this.cand = cand;
        }
        Item(String text, String key, int word) {
            this(K_COMP, text, null); this.ckey = key; this.cword = word;
        }
        @Override public String toString() { return text; }
        /** Display label: long quick-phrase entries are shortened with {@link ClipHistory#preview}. */
        public String label() {
            if (kind == K_QUICK && text.length() > 24) return ClipHistory.preview(text, 20);
            return text;
        }
    }

    /** Host callback: text output. */
    public interface Out {
        void commit(String s);
        String recent();
    }

    /** Nine-grid keyboard mode: no Shuangpin, quick phrases, completions, English or raw candidates. */
    public boolean nine = false;

    // ---- State ----
    final StringBuilder raw = new StringBuilder();
    int consumed = 0; // Raw characters already consumed by picks
    final ArrayList<UserDict.Seg> picked = new ArrayList<>(); // Progressive commit
    final ArrayList<Integer> pickedLen = new ArrayList<>();
    boolean manual = false;

    // ---- Output ----
    public List<Item> items = new ArrayList<>();
    public String preedit = "";
    public boolean predicting = false;

    // Previous word context
    int ctxWord = 0;      // 0 = sentence start
    String ctxText = null;

    // Decoder-to-raw index map from the last Shuangpin conversion; null when not converting.
    int[] spMap = null;
    // Syllable set built lazily from the lexicon for Shuangpin conversion.
    Set<String> sylSet = null;

    final Engine eng;
    final Out out;

    public Composer(Engine engine, Out o) { eng = engine; out = o; }

    /** Decoder index to raw index; identity when no Shuangpin map is active. */
    int rawPos(int i) {
        if (spMap == null) return i;
        // The index is clamped into the map so that a position at or past the converted end still
        // maps to a valid raw index instead of throwing.
        return spMap[Math.max(0, Math.min(i, spMap.length - 1))];
    }

    /** Whether raw input is being composed. */
    public boolean composing() { return raw.length() > 0; }

    /** Raw key sequence as typed. */
    public String rawText() { return raw.toString(); }

    /** Resets the previous-word context; sentenceStart selects the sentence-start marker. */
    public void resetContext(boolean sentenceStart) {
        // -1 marks "no usable previous word", as distinct from 0, which marks sentence start.
        ctxWord = sentenceStart ? 0 : -1;
        ctxText = null;
    }

    // ---- Public actions ----
    public void clear() {
        raw.setLength(0); consumed = 0; picked.clear(); pickedLen.clear();
        manual = false; items = new ArrayList<>(); preedit = ""; predicting = false;
    }

    public void type(char c) {
        // Input is capped at 64 raw characters; further keys are silently dropped.
        if (raw.length() >= 64) return;
        if (c == '\'') {
            // A separator is refused at the start of the unconsumed input and directly after
            // another separator.
            if (raw.length() == consumed) return;
            if (raw.charAt(raw.length() - 1) == '\'') return; // No consecutive separators
        }
        predicting = false;
        raw.append(c);
        refresh();
    }

    /** Delete one character. Returns false if nothing was composing. */
    public boolean back() {
        if (!composing()) return false;
        if (raw.length() > consumed) raw.setLength(raw.length() - 1);
        if (raw.length() == consumed && !picked.isEmpty()) { // Undo pick
            // pickedLen and picked are kept in step, one entry per picked node, so removing the
            // last of each undoes exactly one node.
            int lastLen = pickedLen.remove(pickedLen.size() - 1);
            picked.remove(picked.size() - 1);
            consumed -= lastLen;
        }
        // Deleting the last key resets everything, including the manual flag, rather than
        // refreshing an empty buffer.
        if (raw.length() == 0) { clear(); return true; }
        refresh();
        return true;
    }

    public void clearAll() { clear(); }

    /** Remaining unconsumed raw. */
    String rest() { return raw.substring(consumed); }

    // ---- Core: recompute candidates ----
    public void refresh() {
        predicting = false;
        ArrayList<Item> list = new ArrayList<>();
        String rest = rest();

        // Already committed progressively (picked) segments
        StringBuilder head = new StringBuilder();
        for (UserDict.Seg s : picked) head.append(s.text);

        if (rest.isEmpty()) { items = list; preedit = head.toString(); return; }
        if (!eng.ready.get()) {
            list.add(new Item(K_RAW, rest, null)); items = list; preedit = head + rest; return;
        }

        // Context: last picked segment, otherwise the previous commit
        int cW = picked.isEmpty() ? ctxWord : picked.get(picked.size() - 1).word;
        String cT = picked.isEmpty() ? ctxText : picked.get(picked.size() - 1).text;

        // Shuangpin input is converted to full pinyin; spMap maps decoder positions back to raw
        spMap = null;
        String spScheme = nine ? "" : Prefs.get(eng.ctx).shuangpin();
        String decodingRaw = rest;
        // When conversion yields nothing, decoding falls back to the typed keys and spMap stays
        // null, so rawPos is the identity.
        if (Shuangpin.known(spScheme)) {
            if (sylSet == null) {
                sylSet = new HashSet<>(Arrays.asList(eng.lx.syl));
            }
            Shuangpin.Result sp = Shuangpin.convert(rest, spScheme, sylSet);
            if (!sp.full.isEmpty()) {
                decodingRaw = sp.full;
                spMap = sp.map;
            }
        }

        // Decoder candidates first
        Decoder.Result res = eng.dec.decode(decodingRaw, cW, cT, 80, nine, spMap != null);
        for (Decoder.Cand c : res.cands) list.add(new Item(K_DEC, c.text, c));
        boolean fullyPinyin = res.full;

        String low = rest.toLowerCase(Locale.ROOT);
        Prefs pr = Prefs.get(eng.ctx);

        // Quick phrases, date/time specials and e-mail accounts only while nothing is picked
        if (!nine && picked.isEmpty()) {
            // Quick phrases: trigger word exact match, ranked second
            String q = eng.ud.quick.get(low);
            // Math.min keeps each ranked insertion in bounds when fewer candidates exist, e.g.
            // with an empty list the quick phrase lands at 0.
            if (q != null) list.add(Math.min(1, list.size()), new Item(K_QUICK, q, null));
            // Date/time specials
            Item sp = special(low);
            if (sp != null) list.add(Math.min(1, list.size()), sp);
            // Learned e-mail address, ranked third
            if (rest.length() >= 3 && !eng.noLearn && !eng.ud.acct.isEmpty()) {
                List<String> em = eng.ud.accts("email", low, 1);
                if (!em.isEmpty()) list.add(Math.min(2, list.size()), new Item(K_SPECIAL, em.get(0), null));
            }
        }

        // Learned and lexicon completions of the typed prefix
        if (!nine && picked.isEmpty() && eng.ud != null) {
            // Completion failures are swallowed so the decoder candidates already collected are
            // still shown.
            try { addCompletions(list, res, decodingRaw); } catch (Exception ignored) {}
        }

        // English: prefix completions when not full pinyin, otherwise learned or likely English words
        if (!nine && picked.isEmpty() && eng.en != null
                && rest.length() >= 2 && rest.indexOf('\'') < 0) {
            UserDict.Stat ex = eng.ud.en.get(low);
            int enScore = eng.en.score(rest);
            if (!fullyPinyin) {
                int i = 0;
                // Completions fill slots 0, 1, 2 in order ahead of the decoder candidates, since
                // pinyin did not parse the whole input.
                for (String en : eng.en.complete(rest, 6)) list.add(Math.min(i++, list.size()), new Item(K_EN, en, null));
            } else if (ex != null && ex.c >= 2) {
                // Picked at least twice before
                list.add(Math.min(2, list.size()), new Item(K_EN, ex.key == null ? rest : ex.key, null));
            } else if (rest.length() <= 3 ? enScore >= 60 : enScore >= 45) {
                // Likely English by score; short input needs a higher score
                list.add(Math.min(rest.length() <= 3 ? 5 : 3, list.size()), new Item(K_EN, rest, null));
            }
        }
        // Emoji for the first two decoder candidates
        if (pr.emojiCand() && !list.isEmpty()) {
            LinkedHashSet<String> em = new LinkedHashSet<>();
            // Only the first two list entries are checked, and a non-first one must be at least
            // two characters long; at most two emoji are collected.
            for (int ei = 0; ei < Math.min(2, list.size()) && em.size() < 2; ei++) {
                Item w = list.get(ei);
                if (w.kind == K_DEC && (ei == 0 || w.text.length() >= 2))
                    em.addAll(Emoji.forWord(w.text, 2 - em.size()));
            }
            // Emoji go to slots 2 and 4, each placed after the previous insertion has shifted the
            // list.
            int ei = 2;
            for (String e : em) {
                list.add(Math.min(ei, list.size()), new Item(K_EMOJI, e, null));
                ei += 2;
            }
        }

        // Raw input as a fallback candidate
        if (!nine) list.add(new Item(K_RAW, rest, null));

        items = list;
        preedit = head + (!res.preedit.isEmpty() ? res.preedit : rest);
    }

    /** Adds learned completions and lexicon completions for the syllables of the typed prefix. */
    void addCompletions(ArrayList<Item> list, Decoder.Result res, String raw) {
        String prefix = raw.replace("'", ""); // Strip separators
        if (prefix.length() < 2) return;

        // Syllable ids of the first candidate that spells the whole input exactly
        int[] keys = null;
        for (int ci = 0, cap = Math.min(6, res.cands.size()); ci < cap && keys == null; ci++) {
            Decoder.Cand c = res.cands.get(ci);
            // Only a candidate whose consume reaches the end of the decoded input can supply
            // completion keys.
            if (c.consume < raw.length()) continue;
            StringBuilder full = new StringBuilder();
            int total = 0; boolean ok = true;
            for (Decoder.Node n : c.nodes) {
                // Abbreviated, fuzzy or id-less nodes disqualify a candidate, because their
                // syllables would not spell the typed prefix.
                if (n.abbr > 0 || n.fuzzy || n.ids == null) { ok = false; break; }
                for (int id : n.ids) {
                    if (id < 0 || id >= eng.lx.nSyl) { ok = false; break; }
                    full.append(eng.lx.syl[id]); total++;
                }
                if (!ok) break;
            }
            // The joined syllables must equal the input without separators, e.g. "ni'hao" needs
            // syllables "ni" and "hao".
            if (!ok || !full.toString().equals(prefix)) continue;
            keys = new int[total]; int k = 0;
            for (Decoder.Node n : c.nodes)
                for (int id : n.ids) keys[k++] = id;
        }
        // More than six syllables, or no exact spelling, means no completions at all.
        if (keys == null || keys.length > 6) return;

        HashSet<String> dedup = new HashSet<>();
        for (Item it : list) dedup.add(it.text);

        int added = 0;
        // Learned completions at positions 1 and 3
        if (!eng.noLearn) {
          for (UserDict.Comp cp : eng.ud.completions(
                UserDict.keyOf(keys, 0, keys.length),
                keys.length <= 1 ? 3 : 8, 3)) {
            if (added >= 2) break;
            if (dedup.add(cp.text)) {
                // The first learned completion goes to slot 1 and the second to slot 3; at most
                // two are added.
                list.add(Math.min(added == 0 ? 1 : 3, list.size()),
                         new Item(cp.text, cp.key, cp.word));
                added++;
            }
          }
        }
        // Lexicon completions, placed before the first weaker decoder candidate
        if (keys.length <= 2) {
            int got = 0;
            int[][] lc = eng.dec.lexCompletions(keys, keys.length == 1 ? 1 : 2, 4);
            for (int[] c : lc) {
                // Candidates arrive in order of c[2], so the first one over LEX_COMP_MAX ends the
                // loop; lower values rank better.
                if (got >= 2 || added >= 3 || c[2] > LEX_COMP_MAX) break;
                String phrase = eng.lx.word(c[0]);
                if (dedup.add(phrase)) {
                    // Lexicon scores get a 32 penalty before comparison, e.g. c[2] = 600 competes
                    // as 632 against decoder scores.
                    int cscore = c[2] + 32;
                    int ci = -1;
                    // Only slots 1 to 5 are searched, so the first candidate is never displaced
                    // and the search stays near the top.
                    for (int i = 1, cap = Math.min(list.size(), 6); i < cap; i++) {
                        Item it = list.get(i);
                        if (it.kind != K_DEC || it.cand == null) continue;
                        if (it.cand.score > cscore) { ci = i; break; }
                    }
                    if (ci < 0) {
                        // Without a weaker decoder candidate in reach, a completion scoring over
                        // 640 is dropped instead of being placed at slot 5.
                        if (cscore > 640) continue; // Too weak to add at the end
                        ci = Math.min(list.size(), 5);
                    }
                    // Math.max(1, ci) keeps the top slot for the first candidate.
                    list.add(Math.max(1, ci), new Item(phrase, eng.dec.entKey(c[1]), c[0]));
                    got++;
                    added++;
                }
            }
        }
    }

    static int LEX_COMP_MAX = 704; // Score limit for lexicon completions

    /** Date, weekday and time specials. */
    Item special(String low) {
        Date now = new Date();
        switch (low) {
            case "rq": case "riqi":
                return new Item(K_SPECIAL,
                        new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(now), null);
            case "xq": case "xingqi":
                return new Item(K_SPECIAL,
                        new SimpleDateFormat("EEEE", Locale.CHINA).format(now), null);
            case "sj": case "shijian":
                return new Item(K_SPECIAL,
                        new SimpleDateFormat("HH:mm", Locale.CHINA).format(now), null);
        }
        return null;
    }

    // ---- Action: pick a candidate ----
    public boolean pick(int index) {
        if (index < 0 || index >= items.size()) return false;
        Item it = items.get(index);

        // Prediction candidate: commit directly
        if (predicting || it.kind == K_PRED) {
            commitText(it.text, null, false);
            afterCommitPredict(it.text, -1);
            return true;
        }

        // Completion: commit and learn as one segment
        if (it.kind == K_COMP) {
            ArrayList<UserDict.Seg> comp = new ArrayList<>();
            comp.add(new UserDict.Seg(it.text, it.ckey, it.cword, true));
            commitText(it.text, comp, false); clear();
            ctxWord = it.cword; ctxText = it.text;
            afterCommitPredict(it.text, it.cword);
            return true;
        }

        // Non-Decoder candidates: append then commit whole, clear context
        if (it.kind != K_DEC) {
            StringBuilder whole = new StringBuilder();
            for (UserDict.Seg s : picked) whole.append(s.text);
            whole.append(it.text);
            if (it.kind == K_EN && eng.ud != null) eng.ud.learnEnglish(it.text);
            commitText(whole.toString(), new ArrayList<>(picked), manual);
            clear();
            ctxWord = -1; ctxText = it.kind == K_EN ? null : it.text;
            return true;
        }

        // Decoder candidate: progressive pick; commit once the input is fully consumed
        Decoder.Cand c = it.cand;
        // A pick other than the first is flagged only when the candidate is a single node.
        boolean repair = index > 0;
        int before = picked.size();
        for (Decoder.Node n : c.nodes)
            picked.add(new UserDict.Seg(n.text(eng.lx), n.key(), n.word, repair && c.nodes.size() == 1));
        // Raw length consumed by each picked node
        int consumedRaw = rawPos(c.consume);
        int acc = 0;
        for (int i = 0; i < c.nodes.size(); i++) {
            Decoder.Node n = c.nodes.get(i);
            // The last node takes whatever raw length is left, so the lengths always add up to
            // consumedRaw, covering separators and the map's rounding; e.g. nodes 0-2 and 2-5
            // with consume 6 give lengths 2 and 4.
            int len = i == c.nodes.size() - 1 ? (consumedRaw - acc)
                                               : (rawPos(n.to) - rawPos(n.from));
            pickedLen.add(len); acc += len;
        }
        consumed += consumedRaw;

        // Leftover separators alone do not keep the composition open.
        String nextRest = rest().replace("'", "");
        if (nextRest.isEmpty()) {
            // A commit counts as user-driven when an earlier partial pick happened in this
            // composition.
            boolean userDrivenPick = manual || before > 0;
            StringBuilder whole = new StringBuilder();
            for (UserDict.Seg s : picked) whole.append(s.text);
            ArrayList<UserDict.Seg> snapshot = new ArrayList<>(picked);
            commitText(whole.toString(), snapshot, userDrivenPick);
            // The last segment is read before clear() empties picked, because it becomes the next
            // context.
            UserDict.Seg last = picked.get(picked.size() - 1);
            clear();
            ctxWord = last.word; ctxText = last.text;
            afterCommitPredict(last.text, last.word);
            return true;
        }
        // The remaining input is marked as manually steered, which later commits pass on to
        // learning.
        manual = true;
        refresh();
        return false;
    }

    /** Commits first candidates repeatedly until the input is consumed. */
    public boolean commitFirst() {
        if (!composing()) return false;
        if (items.isEmpty()) { commitRaw(); return true; }
        pick(0);
        if (composing()) { // Partial pick: keep picking
            while (composing() && !items.isEmpty()) pick(0);
            if (composing()) commitRaw(); // Nothing left to pick: commit the rest raw
        }
        return true;
    }

    /** Commits the picked text plus the remaining raw input without separators. */
    public void commitRaw() {
        StringBuilder whole = new StringBuilder();
        for (UserDict.Seg s : picked) whole.append(s.text);
        whole.append(rest().replace("'", ""));
        String txt = whole.toString();
        // Raw commits skip learning and conversion, and drop the previous-word context.
        clear(); out.commit(txt); ctxWord = -1; ctxText = null;
    }

    void commitText(String text, List<UserDict.Seg> segs, boolean manualPick) {
        boolean trad = Prefs.get(eng.ctx).traditional() && eng.s2t != null;
        // Only the output is converted to Traditional; the learned segments stay Simplified.
        String outText = trad ? eng.s2t.conv(text) : text;
        out.commit(outText);
        // Learning uses the original (Simplified) segments
        if (segs != null && !segs.isEmpty() && eng.ud != null && !eng.noLearn) {
            // Learning uses ctxText before the caller updates it, so the previous context is
            // recorded with the new segments.
            eng.ud.learn(segs, ctxText, manualPick);
            eng.saveSoon(false);
        }
    }

    void afterCommitPredict(String committed, int lastWord) {
        Prefs pr = Prefs.get(eng.ctx);
        if (pr.predict() && eng.ready.get()) {
            List<String> next = eng.dec.predict(lastWord, committed, 14);
            // Sentence continuations first, then word predictions
            ArrayList<Item> merged = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            for (String s : sentencePreds()) {
                if (seen.add(s)) merged.add(new Item(K_PRED, s, null));
            }
            for (String s : next) {
                if (seen.add(s)) merged.add(new Item(K_PRED, s, null));
            }
            if (pr.emojiCand() && committed != null) {
                // The committed word's emoji goes to slot 1, after the best prediction.
                int ei = Math.min(1, merged.size());
                for (String e : Emoji.forWord(committed, 1)) {
                    if (seen.add(e)) merged.add(Math.min(ei++, merged.size()), new Item(K_PRED, e, null));
                }
            }
            items = merged;
            // With an empty merged list, prediction mode is left off and the list is emptied.
            predicting = !merged.isEmpty();
            preedit = "";
        } else { items = new ArrayList<>(); predicting = false; }
    }

    /** Continuations of the recent text from learned sentences. */
    List<String> sentencePreds() {
        if (eng.ud == null || eng.noLearn || eng.ud.sents.isEmpty()) return Collections.emptyList();
        String ctx = out.recent();
        // Recent text shorter than two characters gives no sentence continuations.
        if (ctx == null || ctx.length() < 2) return Collections.emptyList();
        return eng.ud.continueSentence(ctx, 3);
    }

    /** Shows learned sentence continuations when idle. */
    public void predictSentence() {
        if (composing()) return;
        if (!Prefs.get(eng.ctx).predict() || !eng.ready.get()) return;
        ArrayList<Item> m = new ArrayList<>();
        for (String s : sentencePreds()) m.add(new Item(K_PRED, s, null));
        if (!m.isEmpty()) { items = m; predicting = true; preedit = ""; }
    }

    /** Stop prediction: clear items when predicting. */
    public void stopPredict() {
        if (predicting) { predicting = false; items = new ArrayList<>(); }
    }

    /** Punctuation resets the context and stops prediction. */
    public void notePunct() {
        // Punctuation counts as a sentence start (0), unlike raw or non-decoder commits, which use
        // -1.
        ctxWord = 0; ctxText = null;
        stopPredict();
    }
}
