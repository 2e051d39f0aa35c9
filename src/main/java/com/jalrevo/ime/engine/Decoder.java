/*
 * Turns a typed pinyin string, or a T9 digit string when the t9 flag is set, into ranked Chinese
 * candidates. Each decode call runs three steps in order. First, buildEdges or buildEdgesT9 lists
 * the syllable alternatives that start at each input position. Next, buildLattice turns them into
 * word nodes by walking sorted lexicon entries (dfs and emit) and user-phrase keys (udfs). Last, a
 * beam Viterbi pass scores node cost plus language-model cost. Per-call state (s, n, t9, edges,
 * lat, seen, nowMin) lives in fields, which is why the public methods are synchronized and also
 * lock the user dictionary. lexCompletions (cached) and predict serve lookups outside decoding.
 */
package com.jalrevo.ime.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

/**
 * Viterbi decoder with segmentation lattice (unknown segmentation).
 * Supports full-keyboard pinyin and T9 digit input.
 */
public final class Decoder {
    // ---- tunables ----
    public int BEAM = Integer.getInteger("mile.beam", 12);
    /**
     * Penalties added to path cost for abbreviated, partial, extended-partial, fuzzy and corrected
     * syllables; everywhere in this class a lower cost ranks higher.
     */
    public int penAbbr = 150, penPart = 40, penExt = 230, penFuzzy = 120, penFix = 210;
    /**
     * Flat language-model cost that lmCost gives user-phrase nodes (word < 0) instead of lexicon
     * bigram or unigram costs.
     */
    public int phraseBase = 896;
    public boolean correction = true, useTri = true;
    /**
     * Added to the unigram cost only when a word starts the sentence (previous word id 0).
     */
    public int startDelta = Integer.getInteger("mile.sd", 0);
    /**
     * Added to every system-word node's LM cost, so a path split into more words costs more.
     */
    public int penNode = Integer.getInteger("mile.pn", 40);

    /**
     * Indexed by letter minus 'a' to give its keypad digit, e.g. 'a' (index 0) gives '2' and 's'
     * (index 18) gives '7'.
     */
    static final String T9K = "22233344455566677778889999";
    public final Lexicon lx; public final UserDict ud; public final Pinyin py;

    // ---- T9 key-code dictionary ----
    final HashMap<String,ArrayList<Integer>> t9full = new HashMap<>();
    /**
     * t9full maps a complete digit code to its syllable ids; t9pre maps every prefix of every
     * code, the full code included, and is used for the last chunk.
     */
    final HashMap<String,ArrayList<Integer>> t9pre  = new HashMap<>();
    final String[] t9code;

    /**
     * For a syllable like "zhong" the code is "94664"; the id goes under that key in t9full and
     * under "9", "94", "946", "9466", "94664" in t9pre.
     */
    public Decoder(Lexicon lx, UserDict ud) {
        this.lx = lx; this.ud = ud; this.py = new Pinyin(lx.syl);
        t9code = new String[lx.nSyl];
        for (int i = 0; i < lx.nSyl; i++) {
            StringBuilder sb = new StringBuilder();
            for (char c : lx.syl[i].toCharArray()) sb.append(T9K.charAt(c - 'a'));
            t9code[i] = sb.toString();
            t9full.computeIfAbsent(t9code[i], k -> new ArrayList<>()).add(i);
            for (int j = 1; j <= t9code[i].length(); j++)
                t9pre.computeIfAbsent(t9code[i].substring(0, j), k -> new ArrayList<>()).add(i);
        }
    }

    /**
     * Half-open syllable-id range [a,b) that one input chunk may stand for, with its penalty; full
     * marks a chunk that is itself a whole syllable, so dfs charges penExt rather than penPart
     * when it resolves to a longer syllable.
     */
    static final class Alt { final int a,b,pen; final boolean partial,abbr,full; final String typed;
        Alt(int a,int b,int pen,boolean partial,boolean abbr,String typed,boolean full){this.a=a;this.b=b;this.pen=pen;this.partial=partial;this.abbr=abbr;this.typed=typed;this.full=full;}
        Alt(int a,int b,int pen,boolean partial,boolean abbr,String typed){this(a,b,pen,partial,abbr,typed,false);} }
    /**
     * Spans input from a letter position to the position after any trailing apostrophes, so the
     * next edge starts on a letter.
     */
    static final class Edge { final int from,to; final Alt[] alts; Edge(int f,int t,Alt[] a){from=f;to=t;alts=a;} }
    public static final class Tap { public final char[] keys; public final int[] costs; Tap(char[] k,int[] c){keys=k;costs=c;} } // mistouch keys + costs (TouchModel)

    /**
     * MAXSYL bounds syllables per word and the scratch arrays; NODE_CAP bounds alternatives
     * visited per start position in dfs.
     */
    static final int MAXSYL = 8, NODE_CAP = 2500;

    /**
     * A lattice word covering input [from,to); ids holds its syllable ids and bounds the input end
     * of each syllable, which preeditOf uses to split the preedit.
     */
    public static final class Node {
        public int word = -1; // sys word id, -1 = user phrase
        public UserDict.Phrase ph; String text;
        public int from,to,abbr,cost; public int[] ids,bounds; public boolean fuzzy;
        /**
         * Text is computed once and cached: the user phrase text, or the lexicon word.
         */
        public String text(Lexicon lx){ if(text==null) text = ph!=null?ph.text:lx.word(word); return text; }
        public String key(){ return UserDict.keyOf(ids,0,ids.length); }
    }
    /**
     * consume is the number of input characters covered; sentence is true for a multi-node
     * full-input result.
     */
    public static final class Cand {
        public final String text; public final int consume; public final List<Node> nodes; public final boolean sentence; public int score;
        public boolean pinned;
        public Cand(String t,int c,List<Node> n,boolean s,int sc){text=t;consume=c;nodes=n;sentence=s;score=sc;}
        @Override public String toString(){return text;}
    }

    // ====================================================================
    // ---- segmentation lattice ----
    // ====================================================================
    private ArrayList<Edge>[] edges;
    private String s; private int n;

    /** T9: split s at apostrophes, then left-to-right digit-group clustering. */
    private void buildEdgesT9(){
        // Index n is allocated so edges[e.to] is valid when an edge reaches the end.
        edges=new ArrayList[n+1];
        for(int i=0;i<=n;i++) edges[i]=new ArrayList<>(4);
        for(int i=0;i<n;i++){
            if(s.charAt(i)=='\'') continue;
            // Chunks are at most six digits and never cross an apostrophe.
            for(int L=1;L<=6;L++){
                int j=i+L; if(j>n||s.charAt(j-1)=='\'') break;
                String d=s.substring(i,j);
                // last is true when nothing but apostrophes follows the chunk, i.e. it is the tail
                // still being typed.
                int nb=j; while(nb<n&&s.charAt(nb)=='\'') nb++;
                boolean last=(nb>=n);
                ArrayList<Alt> a=new ArrayList<>();
                ArrayList<Integer> fl=t9full.get(d);
                if(last){
                    // tail must be a *prefix* of a code (t9pre already holds every
                    // prefix incl. the full code); avoids duplicate alt ranges.
                    ArrayList<Integer> pl=t9pre.get(d);
                    // Tail penalty: exact code 0, a single key standing for a longer syllable
                    // penAbbr (marked abbreviation), otherwise penPart; e.g. tail "94" against
                    // "zhong" costs 40.
                    if(pl!=null) for(int id:pl) a.add(new Alt(id,id+1,
                        t9code[id].length()==L?0 : L==1?penAbbr : penPart,
                        false,L==1&&t9code[id].length()>1, lx.syl[id], false));
                } else if(fl!=null){
                    for(int id:fl) a.add(new Alt(id,id+1,0,false,false,lx.syl[id]));
                }
                // Inside the input, a full-code match that is a one-letter syllable gets a flat
                // 320 instead of 0.
                if(!last && fl!=null){ // mid-sentence: single-letter syllables are demoted
                    ArrayList<Alt> r=new ArrayList<>();
                    for(Alt al:a) r.add(lx.syl[al.a].length()==1?
                        new Alt(al.a,al.b,320,false,false,al.typed):al);
                    a=r;
                }
                // A single key inside the input also offers each of its letters that is a pinyin
                // initial as an abbreviation over every syllable starting with it, at penAbbr +
                // 60.
                if(!last && L==1){
                    for(char c : t9Letters(d.charAt(0))){ String str = String.valueOf(c);
                        if(Pinyin.isInitial(str)){ int[] r=py.prefixRange(str);
                            if(r[0]<r[1]) a.add(new Alt(r[0],r[1],penAbbr+60,false,true,str)); } } }
                if(!a.isEmpty()) edges[i].add(new Edge(i,nb,a.toArray(new Alt[0])));
                // If the digits match neither a full code nor any prefix, no longer chunk can
                // match, so extension stops.
                if(fl==null&&t9pre.get(d)==null) break;
            }
            // Longest chunks come first, so dfs spends its NODE_CAP budget on them before shorter
            // splits.
            Collections.reverse(edges[i]);
        }
    }
    private static char[] t9Letters(char d){ switch(d){case '2':return"abc".toCharArray();case '3':return"def".toCharArray();case '4':return"ghi".toCharArray();case '5':return"jkl".toCharArray();case '6':return"mno".toCharArray();case '7':return"pqrs".toCharArray();case '8':return"tuv".toCharArray();case '9':return"wxyz".toCharArray();}return new char[0];}

    /**
     * Returns the first non-apostrophe index at or after i, or n.
     */
    private int nextLetter(int i){while(i<n&&s.charAt(i)=='\'')i++;return i;}

    /**
     * Full-keyboard edges: each chunk of up to six letters is checked as an exact syllable, a
     * syllable prefix, or (when correction is on) a corrected spelling.
     */
    private void buildEdges(){
        edges=new ArrayList[n+1];
        for(int i=0;i<=n;i++) edges[i]=new ArrayList<>(4);
        for(int i=0;i<n;i++){
            if(s.charAt(i)=='\'') continue;
            for(int L=1;L<=6;L++){
                int j=i+L; if(j>n||s.charAt(j-1)=='\'') break;
                // strict segmentation: only chunks bounded by apostrophes or the
                // ends of the input become edges.
                if (strictSegs && !((i<=0 || s.charAt(i-1)=='\'') && (j>=n || s.charAt(j)=='\''))) continue;
                String c=s.substring(i,j);
                int nb=j; while(nb<n&&s.charAt(nb)=='\'') nb++; boolean last=(nb>=n);
                ArrayList<Alt> a=new ArrayList<>(3);
                int id=py.id(c);
                // An abbreviation costs more when the next letter would extend the chunk to a
                // longer prefix; e.g. "z" before "h" in "zhong" costs 150 + 170 = 320, since "zh"
                // was more likely meant.
                int tailPen = penAbbr + ((j<n && s.charAt(j)!='\'' && py.isPrefix(c+s.charAt(j))) ? 170 : 0);
                // bare nasal syllables (n, m, ng)
                boolean nasalInit = c.equals("n")||c.equals("m")||c.equals("ng");
                // An exact syllable at the tail is expanded to every syllable it prefixes,
                // penalty-free at the edge; dfs then charges penExt (or penPart for bare nasals)
                // when the chosen syllable differs.
                if(id>=0){
                    if(last){ int[] r=py.prefixRange(c); a.add(new Alt(r[0],r[1],0,true,false,c, !nasalInit)); }
                    else {
                        // Inside the input an exact syllable costs 0, a bare nasal 120, and each
                        // fuzzy variant penFuzzy.
                        a.add(new Alt(id,id+1, nasalInit?120:0, false,false,c));
                        for(String f:py.fuzzyAlts(c)){ int fid=py.id(f); a.add(new Alt(fid,fid+1,penFuzzy,false,false,f)); }
                        // a lone initial may also be an abbreviation
                        if(Pinyin.isInitial(c)){int[] r=py.prefixRange(c);a.add(new Alt(r[0],r[1],tailPen,false,true,c));}
                    }
                } else if(py.isPrefix(c)){
                    // A non-syllable prefix at the tail is partial at penPart; inside the input it
                    // survives only as an initial abbreviation.
                    int[] r=py.prefixRange(c);
                    if(last) a.add(new Alt(r[0],r[1],penPart,true,Pinyin.isInitial(c),c));
                    else if(Pinyin.isInitial(c)) a.add(new Alt(r[0],r[1],tailPen,false,true,c));
                } else if(correction&&L>=3){
                    // Corrected spellings from py.fixes are tried only for chunks of three or more
                    // letters.
                    for(String f:py.fixes(c)){ int fid=py.id(f); a.add(new Alt(fid,fid+1,penFix,false,false,f)); }
                }
                if(!a.isEmpty()) edges[i].add(new Edge(i,nb,a.toArray(new Alt[0])));
            }
        }
    }

    // ---- lattice nodes ----
    private ArrayList<Node>[] lat;
    private HashMap<Long,Node> seen; private int visits;
    private int nowMin;

    /**
     * For each start letter that has edges, lexicon words are gathered by dfs and user phrases by
     * udfs into lat[from].
     */
    private void buildLattice(){
        lat=new ArrayList[n+1];
        for(int i=0;i<=n;i++) lat[i]=new ArrayList<>();
        seen=new HashMap<>(); visits=0;
        boolean hasPh=!ud.phrases.isEmpty();
        for(int from=nextLetter(0);from<n;from=nextLetter(from+1)){
            if(edges[from].isEmpty()) continue;
            // The budget resets per start position; a negative start gives T9 6000 extra visits
            // before NODE_CAP stops dfs.
            visits=t9?-6000:0; // T9 gets a larger expansion budget
            // The search begins on the whole lexicon entry range at depth 0.
            dfs(from,from,0,lx.nEnt,0,0,0,false);
            if(hasPh) udfs(from,from,"",0,0,false);
        }
    }

    // scratch path of syllable ids and their boundaries for the current search depth
    private final int[] ids=new int[MAXSYL], bnd=new int[MAXSYL];

    /**
     * Narrows the sorted entry range [lo,hi) one syllable at a time. For each alternative it takes
     * the subrange whose syllable at depth d lies in [a,b), then splits it by distinct syllable.
     * Entries ending at depth d+1 become nodes; longer ones recurse from e.to with the penalty and
     * abbreviation count carried along.
     */
    private void dfs(int from,int at,int lo,int hi,int d,int pen,int cnt,boolean fz){
        for(Edge e:edges[at]) for(Alt al:e.alts){
            if(++visits>NODE_CAP) return;
            // Entries with only d syllables sort first and lack a depth-d syllable, so they are
            // skipped before searching.
            int lo0=lx.skipExact(lo,hi,d), s2=lx.lowerSyl(lo0,hi,d,al.a), e2=lx.lowerSyl(s2,hi,d,al.b);
            for(int k=s2;k<e2;){
                int sy=lx.entSyl(k,d);
                int nk=lx.lowerSyl(k,e2,d,sy+1);
                ids[d]=sy; bnd[d]=e.to;
                int pn=pen+al.pen, np=cnt+(al.abbr?1:0); boolean nf=fz||al.pen==penFuzzy;
                // Charges a partial match that resolved to a different syllable; e.g. tail "zh"
                // becoming "zhong" costs 40 at the edge plus 40 here.
                if(al.partial && !al.abbr && !lx.syl[sy].equals(al.typed)) pn += al.full?penExt:penPart;
                int ex=lx.skipExact(k,nk,d+1);
                if(ex>k) emit(from,e.to,k,ex,d+1,pn,np,nf);
                // Recurses only while depth stays under MAXSYL, longer entries remain and input is
                // left.
                if(d+1<MAXSYL&&ex<nk&&e.to<n) dfs(from,e.to,k,nk,d+1,pn,np,nf);
                k=nk;
            }
        }
    }

    private void emit(int from,int to,int lo,int hi,int d,int pen,int cnt,boolean fz){
        // Words per entry range are capped: 8 for a one-syllable abbreviated match, 12 for longer
        // abbreviated ones, 30 otherwise.
        int lim=cnt>0?(d==1?8:12):30;
        boolean hasBl=!ud.blocked.isEmpty();
        for(int wl=lo;wl<hi&&wl<lo+lim;wl++){
            int wid=lx.entWord(wl);
            // The key packs from, to and word id, so each word keeps one node per span.
            long key=((long)from<<48)|((long)to<<32)|wid;
            // Node cost is the path penalty plus four times the reading cost, minus the
            // user-history bonus.
            int c=pen+4*lx.entReadCost(wl)-ud.sysBonus(wid,nowMin);
            Node ex=seen.get(key);
            // A repeat of the same word over the same span keeps the cheaper path's syllables,
            // bounds and flags.
            if(ex!=null){ if(c<ex.cost){ex.cost=c;ex.ids=Arrays.copyOf(ids,d);ex.bounds=Arrays.copyOf(bnd,d);ex.abbr=cnt;ex.fuzzy=fz;} continue; }
            Node nd=new Node();
            nd.from=from;nd.to=to;nd.word=wid;nd.cost=c;nd.ids=Arrays.copyOf(ids,d);nd.bounds=Arrays.copyOf(bnd,d);nd.abbr=cnt;nd.fuzzy=fz;
            if(hasBl&&ud.isBlocked(nd.text(lx))) continue;
            seen.put(key,nd); lat[from].add(nd);
        }
    }

    /**
     * User-phrase keys are strings whose chars are syllable id + 256; this walks them depth by
     * depth like dfs, using sorted-map ranges.
     */
    private void udfs(int from,int at,String pre,int pen,int cnt,boolean fz){
        int d=pre.length(); if(d>=12) return;
        for(Edge e:edges[at]) for(Alt al:e.alts){
            // lo and hi bound keys whose next char falls in [a,b); e.g. ids 5 to 9 give chars 261
            // to 265.
            String lo=pre+(char)(al.a+256), hi=pre+(char)(al.b+256);
            // enumerate only syllables that occur in user phrase keys
            char ch=0;
            // Each pass reads the next char of the first key in range, then restarts just above
            // it, so each distinct syllable is visited once.
            for(SortedMap<String,?>m=ud.phrases.subMap(lo,hi);!m.isEmpty();m=ud.phrases.subMap(pre+(char)(ch+1),hi)){
            // The scratch slot is clamped to MAXSYL - 1 because d can reach 11 while ids holds MAXSYL
            // entries.
            ch=m.firstKey().charAt(d);String p2=pre+ch;int sy=ch-256;ids[Math.min(d,MAXSYL-1)]=sy;
            int pn=pen+al.pen, np=cnt+(al.abbr?1:0);
            if(al.partial && !al.abbr && sy>=0 && sy<lx.nSyl && !lx.syl[sy].equals(al.typed)) pn+=al.full?penExt:penPart;
            ArrayList<UserDict.Phrase> L=ud.phrases.get(p2);
            if(L!=null) for(UserDict.Phrase ph:L){
                Node nd=new Node();nd.from=from;nd.to=e.to;nd.ph=ph;nd.ids=UserDict.idsOf(p2);nd.abbr=np;nd.fuzzy=fz;
                nd.bounds=new int[nd.ids.length]; Arrays.fill(nd.bounds,e.to);
                // Phrase cost is the path penalty minus a bonus from the phrase's use count and
                // time.
                nd.cost=pn - UserDict.bonus(ph.c,ph.t,nowMin);
                lat[from].add(nd);
            }
            String hk=ud.phrases.higherKey(p2);
            // Descends only if some longer key still extends p2.
            if(hk!=null && hk.startsWith(p2) && e.to<n) udfs(from,e.to,p2,pn,np,fz);
            }
        }
    }

    // ---- LM cost ----
    // language-model cost of appending nd to hypothesis h
    private int lmCost(Hyp h,Node nd){
        // Bigram cost from the last word. At sentence start the cheaper unigram plus startDelta
        // may win. A trigram may lower it, and user bigram bonuses subtract, using the root's
        // lastText when there is no previous node.
        int lm;
        if(nd.word>=0){
            lm=lx.biCost(h.last>=0?h.last:-1,nd.word)+penNode;
            if(h.last==0) lm=Math.min(lm,lx.uniCost(nd.word)+startDelta+penNode);
            if(useTri&&h.last>0&&h.prev!=null&&h.prev.last>=0){
                int t=lx.triCost(h.prev.last,h.last,nd.word);
                if(t>=0&&t<lm) lm=t;
            }
        }else lm=phraseBase;
        if(!ud.bigram.isEmpty()){
            String prev=h.node!=null?h.node.text(lx):h.lastText;
            if(prev!=null) lm -= ud.bigramBonus(prev,nd.text(lx),nowMin);
        }
        return lm;
    }

    /**
     * Positions are handled in ascending order and every node ends past its start, so beam[i] is
     * final before it is expanded; beam[n] holds full-input paths.
     */
    private ArrayList<Hyp>[] viterbi(int lastW,String lastT){
        @SuppressWarnings("unchecked") ArrayList<Hyp>[] beam=new ArrayList[n+1];
        for(int i=0;i<=n;i++) beam[i]=new ArrayList<>(BEAM);
        int start=nextLetter(0);
        beam[start].add(new Hyp(0,lastW,lastT,null,null));
        for(int i=start;i<n;i++){
            if(beam[i].isEmpty()) continue;
            for(Node nd:lat[i]) for(Hyp h:beam[i]){
                int c=h.score+lmCost(h,nd)+nd.cost;
                // User-phrase hypotheses carry last = -1, so push never merges them with others.
                push(beam[nd.to],new Hyp(c,nd.word>=0?nd.word:-1,null,h,nd));
            }
        }
        return beam;
    }
    /**
     * -2 marks a root hypothesis, which has no previous word.
     */
    private static int pl(Hyp h){return h.prev!=null?h.prev.last:-2;}
    private void push(ArrayList<Hyp>b,Hyp h){
        // Dedup on (last word, prev word when trigram active); otherwise the
        // worst hypothesis is replaced once the beam is full.
        for(int k=0;k<b.size();k++){ Hyp o=b.get(k);
            if(o.last==h.last&&o.last>=0&&(!useTri||pl(o)==pl(h))) { if(h.score<o.score) b.set(k,h); return; } }
        if(b.size()<BEAM){b.add(h);return;}
        // With a full beam, the new hypothesis replaces the highest-cost one only if it scores
        // lower.
        int wi=0; for(int k=1;k<b.size();k++) if(b.get(k).score>b.get(wi).score) wi=k;
        if(h.score<b.get(wi).score)b.set(wi,h);
    }

    public synchronized Result decode(String input,int lastW,String lastT,int maxc){ return decode(input,lastW,lastT,maxc,false); }
    public synchronized Result decode(String input,int lastW,String lastT,int maxc,boolean t9){ return decode(input,lastW,lastT,maxc,t9,false); }
    public synchronized Result decode(String input,int lastW,String lastT,int maxc,boolean t9,boolean strict){ synchronized(ud){ return decode0(input,lastW,lastT,maxc,t9,strict); } }
    private Result decode0(String input,int lastW,String lastT,int maxc,boolean t9,boolean strict){
        Result R=new Result();
        // s, n, t9 and strictSegs are set first because edge building, lattice search and
        // preeditOf all read them.
        this.s=input.toLowerCase(Locale.ROOT); n=s.length(); this.t9=t9; this.strictSegs=strict;
        if(n==0) return R;
        nowMin=UserDict.now();
        if(this.t9) buildEdgesT9(); else buildEdges();
        buildLattice();
        ArrayList<Hyp>[] beam=viterbi(lastW,lastT);

        // full sentence
        LinkedHashSet<String> dup=new LinkedHashSet<>();
        ArrayList<Hyp> fb=new ArrayList<>(beam[n]);
        fb.sort(Comparator.comparingInt(h->h.score));
        // At most two sentence candidates are taken from the sorted full-input beam.
        int best=fb.isEmpty()?0:fb.get(0).score;
        for(int k=0;k<fb.size()&&R.cands.size()<2;k++){
            Hyp h=fb.get(k); List<Node> sp=new ArrayList<>();
            for(Hyp p=h;p!=null&&p.node!=null;p=p.prev) sp.add(0,p.node);
            StringBuilder sb=new StringBuilder(); for(Node nd:sp) sb.append(nd.text(lx));
            String text=sb.toString();
            if(k>0 && (h.score-best>384 || sp.size()==1)) continue; // later sentences must be close in cost and multi-word
            // The preedit follows the best sentence's segmentation.
            if(dup.add(text)){ R.cands.add(new Cand(text,n,sp,sp.size()>1,h.score)); if(R.cands.size()==1) R.preedit=preeditOf(sp); }
        }
        R.full=!R.cands.isEmpty();

        // single-word candidates from the first position: longest span first,
        // then by total cost (node cost + LM cost).
        ArrayList<Node> fl=new ArrayList<>(lat[nextLetter(0)]);
        Hyp root=new Hyp(0,lastW,lastT,null,null);
        HashMap<Node,Integer> tc=new HashMap<>();
        // Total cost as if each word started a sentence after the caller's context.
        for(Node nd:fl) tc.put(nd,nd.cost+lmCost(root,nd));
        fl.sort((a,b)-> a.to!=b.to?b.to-a.to:Integer.compare(tc.get(a),tc.get(b)));
        // pinned candidates move ahead of unpinned ones with the same span
        ArrayList<Cand> pos=new ArrayList<>();
        for(Node nd:fl){
            String t=nd.text(lx); Cand c=new Cand(t,nd.to,Collections.singletonList(nd),false,tc.get(nd));
            String pinned=ud.pin.isEmpty()?null:ud.pin.get(nd.key());
            if(pinned!=null&&pinned.equals(t)) c.pinned=true;
            pos.add(c);
        }
        for(int k=0;k<pos.size();k++){
            Cand c=pos.get(k); if(!c.pinned) continue;
            // A pinned candidate moves up past unpinned ones with the same consume length, but
            // never across a different span.
            int t=k;
            while(t>0&&pos.get(t-1).consume==c.consume&&!pos.get(t-1).pinned) t--;
            if(t!=k){pos.remove(k);pos.add(t,c);}
        }
        // last pinned candidate that spans the whole input without abbreviation
        Cand pinCand=null;
        // A pinned whole-input word goes first when it differs from the top sentence and a
        // sentence exists.
        for(Cand c:pos) if(c.pinned&&c.consume==n&&c.nodes.get(0).abbr==0){pinCand=c;}
        if(pinCand!=null&&!R.cands.isEmpty()&&!R.cands.get(0).text.equals(pinCand.text)){dup.add(pinCand.text);R.cands.add(0,pinCand);}
        // Sentence candidates count toward maxc; remaining slots take single words not already
        // shown.
        for(Cand c:pos){ if(R.cands.size()>=maxc) break; if(dup.add(c.text)) R.cands.add(c); }
        if(R.preedit.isEmpty()) R.preedit=s;
        return R;
    }
    /**
     * Joins each syllable's input slice with apostrophes. In T9 the syllable spelling is shown
     * instead of digits, trimmed at the tail to the typed length; e.g. "94" ending on "zhong"
     * shows "zh".
     */
    private boolean t9,strictSegs; private String preeditOf(List<Node> sp){
        StringBuilder b=new StringBuilder();
        for(Node nd:sp){
            int from=nd.from;
            for(int k=0;k<nd.bounds.length;k++){
                int to=nd.bounds[k];
                if(k>0&&to==from) continue; // a user phrase's syllables share its end bound
                String tok;
                if(t9) tok = (k<nd.ids.length&&nd.ids[k]>=0&&nd.ids[k]<lx.nSyl) ? (to>=n&&!lx.syl[nd.ids[k]].equals("") ? t9show(nd.ids[k],s.substring(from,to).replace("'","")) : lx.syl[nd.ids[k]]) : s.substring(from,to);
                else tok = s.substring(from,to).replace("'","");
                if(b.length()>0) b.append('\''); b.append(tok); from=to;
            }
        }
        return b.toString();
    }
    private String t9show(int sy,String t){String full=lx.syl[sy];return t.length()<full.length()? full.substring(0,t.length()) : full;}

    // ====================================================================
    //  lexicon completions from the system dictionary only
    // ====================================================================
    private final LinkedHashMap<String,int[][]> compCache = new LinkedHashMap<String,int[][]>(256,0.75f,true){
        @Override protected boolean removeEldestEntry(Map.Entry<String,int[][]>e){return size()>400;}};

    /** lexicon entries whose key starts with ids and has at most extra more
     *  syllables, as {word, entry position, cost}[], cheapest first, at most cap. */
    public synchronized int[][] lexCompletions(int[] ids,int extra,int cap){
        int bk; synchronized(ud){ bk=ud.blocked.hashCode(); } // the blocked set is part of the key, so blocking a word drops it from later hits
        // The key combines the syllable key, the extra and cap limits and the blocked-set hash.
        String ck=UserDict.keyOf(ids,0,ids.length)+extra+":"+cap+":"+bk;
        int[][] hit=compCache.get(ck); if(hit!=null) return hit;
        int s=0,e=lx.nEnt;
        // Narrows to entries whose first syllables equal ids; a miss is cached as an empty array.
        for(int d=0;d<ids.length;d++){ s=lx.skipExact(s,e,d); s=lx.lowerSyl(s,e,d,ids[d]); e=lx.lowerSyl(s,e,d,ids[d]+1); if(s>=e){compCache.put(ck,new int[0][]);return new int[0][];} }
        s=lx.skipExact(s,e,ids.length); // entries that end exactly at ids are not completions
        // At most 6000 entries are scanned, so later entries in a large range are never
        // considered.
        int maxRaw=6000;
        int top = cap; // bounded top-k pool over entries
        int[] tw=new int[top], tp=new int[top], tc=new int[top]; int tn=0;
        int scanned=0;
        for(int k=s;k<e;k++){
            if(scanned++>=maxRaw) break;
            int el=lx.entKeyLen(k);
            if(el>ids.length+extra) continue; // entry needs more syllables than allowed
            int w=lx.entWord(k); // never surface a user-blocked word
            if(ud.isBlocked(lx.word(w))) continue;
            // Cost adds 40 per extra syllable, e.g. a completion two syllables longer pays 80
            // more.
            int cost = lx.uniCost(w) + lx.entReadCost(k)*4 + (el-ids.length)*40;
            // The pool keeps the cap cheapest entries by replacing its most expensive slot.
            if(tn<top){ tw[tn]=w; tp[tn]=k; tc[tn]=cost; tn++; continue; } // fill pool first
            int wi=0; for(int j=1;j<top;j++) if(tc[j]>tc[wi]) wi=j;
            if(cost<tc[wi]){ tw[wi]=w; tp[wi]=k; tc[wi]=cost; }
        }
        Integer[] ord=new Integer[tn]; for(int i=0;i<tn;i++) ord[i]=i;
        Arrays.sort(ord,(a,b)->tc[a]-tc[b]);
        int M=Math.min(tn,cap); int[][]r=new int[M][]; for(int i=0;i<M;i++) r[i]=new int[]{tw[ord[i]],tp[ord[i]],tc[ord[i]]};
        compCache.put(ck,r); return r;
    }
    /** syllable key of the lexicon entry at pos */
    public String entKey(int pos){int L=lx.entKeyLen(pos); int[]k=new int[L]; for(int i=0;i<L;i++)k[i]=lx.entSyl(pos,i); return UserDict.keyOf(k,0,L);} // full key, not one syllable

    /**
     * Next-word prediction: user successors of lastText first, then words of
     * the lexicon's bigram row for lastWord by cost; deduplicated, blocked
     * words skipped.
     */
    public synchronized List<String> predict(int lastWord,String lastText,int maxN){
        // User successors come first, then lexicon bigram entries up to maxN in total.
        LinkedHashSet<String> out=new LinkedHashSet<>();
        if(lastText!=null) for(String w: ud.successors(lastText,maxN)) out.add(w);
        // Word id 0 is the sentence-start context, so it has no bigram row here.
        if(lastWord>0){
            // partial top-k by row cost
            int a=lx.rowStart(lastWord), b=lx.rowEnd(lastWord);
            // The pool holds twice maxN row entries so blocked words can be dropped and still fill
            // the list.
            int cap=Math.min(maxN*2,b-a); int[] ws=new int[cap], cs=new int[cap]; int tn=0;
            for(int k=a;k<b;k++){ int c=lx.rowCost(k);
                if(tn<cap){ws[tn]=k;cs[tn]=c;tn++;continue;}
                int wi=0; for(int t=1;t<cap;t++) if(cs[t]>cs[wi]) wi=t;
                if(c<cs[wi]){ws[wi]=k;cs[wi]=c;}
            }
            Integer[] rid=new Integer[tn]; for(int i=0;i<tn;i++) rid[i]=i;
            Arrays.sort(rid,(x,y)->cs[x]-cs[y]);
            for(int t=0;t<tn&&out.size()<maxN;t++){ String w=lx.word(lx.rowWord(ws[rid[t]])); if(!ud.isBlocked(w)) out.add(w); }
        }
        return new ArrayList<>(out);
    }

    /**
     * score is cumulative; last is the word id (-1 for a phrase); lastText is set only on the
     * root, whose node is null and ends the back-chain.
     */
    static final class Hyp { int score,last; String lastText; Hyp prev; Node node;
        Hyp(int s,int l,String ls,Hyp p,Node n){score=s;last=l;lastText=ls;prev=p;node=n;} }
    /**
     * full is true when at least one candidate covers the whole input as a sentence path.
     */
    public static final class Result{ public List<Cand> cands=new ArrayList<>(); public String preedit=""; public boolean full; }
}
