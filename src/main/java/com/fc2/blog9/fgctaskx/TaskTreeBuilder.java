/*
 * Computes TaskNode indents for a flat depth-first list, never touching element 0. computeIndents
 * first walks the list breadth-first, using a queue of Segment ranges that each hold the deeper
 * nodes under one header. It records Span ranges for segments whose header has a sibling. It then
 * adds one to the indent of every node covered by a kept, non-topLevel Span. Finally it raises
 * every remaining zero indent to 1, except on level-0 nodes.
 */
package com.fc2.blog9.fgctaskx;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class TaskTreeBuilder {

    /**
     * An index range to indent. reserve marks the copy that starts after the header. topLevel
     * marks spans recorded up to and including the first non-root segment that reaches the last
     * index, and these add no indent.
     */
    class Span {
        private int start;
        private int end;
        private boolean topLevel;
        private boolean reserve;

        Span(int start, int end, boolean topLevel, boolean reserve) {
            this.start = start;
            this.end = end;
            this.topLevel = topLevel;
            this.reserve = reserve;
        }
    }

    /**
     * A range of nodes below one header. level is the header's depth, so processing the segment
     * searches level + 1. end stays -1, which is an empty range, until a deeper node is found.
     * overlap means the header has a sibling at its level within the parent range.
     */
    class Segment {
        private int level;
        private boolean overlap;
        private int start;
        private int end;

        Segment(int level, boolean overlap, int start, int end) {
            this.level = level;
            this.overlap = overlap;
            this.start = start;
            this.end = end;
        }

        void setEnd(int last) {
            end = last;
        }
    }

    /**
     * Scans linearly for any span after pos that starts at index need; section 2 skips a reserve
     * span when one is found.
     */
    private boolean hasLevelAfter(ArrayList<Span> spans, int pos,
                                  int need) {
        for (int i = pos + 1; i < spans.size(); i++) {
            if (spans.get(i).start == need) {
                return true;
            }
        }
        return false;
    }

    public void computeIndents(ArrayList<TaskNode> treeData) {

        // #1section # 木構造データからインデントを抽出
        // 付け焼刃のスタック的手法で現状解決
        Deque<Segment> segments = new ArrayDeque<>();
        ArrayList<Span> worksplit = new ArrayList<>();
        int searchLevel;
        Segment segment;
        // The root range runs from index 1 to the end, so an empty or one-element list yields an
        // empty range and no work.
        segments.offer(new Segment(0, false, 1, treeData.size() - 1));
        boolean firstTrySon = true;

        // Segments are offered while their parent is being scanned, and their overlap and end are
        // changed afterwards; the queue holds the same objects, so those changes are seen when the
        // segment is polled. FIFO order handles every depth-1 range before any deeper one.
        while (!segments.isEmpty()) {
            segment = segments.poll();
            searchLevel = segment.level + 1;
            Segment workseg = null;
            Log.d("FGCTaskX", "Lv=" + segment.level + " OverLap=" + segment.overlap + " Start=" + segment.start + " End=" + segment.end + " searchLevel=" + searchLevel);
            if (segment.overlap) {
                worksplit.add(new Span(segment.start - 1, segment.end, firstTrySon, false));
                worksplit.add(new Span(segment.start, segment.end, firstTrySon, true));
            }

            if (segment.level != 0 && segment.end >= treeData.size() - 1) {
                firstTrySon = false;
            }

            for (int i = segment.start; i <= segment.end; i++) {
                // The first node of a range always opens a segment, whatever its level. Later
                // nodes at searchLevel open sibling segments and mark the previous one as
                // overlapping.
                if (workseg == null || treeData.get(i).getLevel() == searchLevel) {
                    if (workseg != null) {
                        workseg.overlap = true;
                    }
                    if (i + 1 <= segment.end) {
                        if (workseg == null) {
                            workseg = new Segment(searchLevel, false, i + 1, -1);
                        } else {
                            workseg = new Segment(searchLevel, true, i + 1, -1);
                        }
                        segments.offer(workseg);
                    }
                } else {
                    // Deeper nodes extend the current segment. A shallower node inside a range
                    // breaks the depth-first ordering and throws.
                    if (treeData.get(i).getLevel() > searchLevel) {
                        workseg.setEnd(i);
                    } else {
                        Log.d("FGCTaskX", "treeData.get(i).getLevel()=" + treeData.get(i).getLevel() + " nodeLevel=" + segment.level + " i=" + i);
                        throw new RuntimeException(" プログラムミス！");
                    }
                }
            }
        }

        // #2section# インデント抽出
        for (int j = 0; j < worksplit.size(); j++) {
            Span buff = worksplit.get(j);
            Log.d("FGCTaskX", "＠ start=" + buff.start + " end=" + buff.end + " Level1=" + buff.topLevel + " ReserveI" + buff.reserve);
            if (buff.reserve) {
                if (hasLevelAfter(worksplit, j, buff.start)) {
                    continue;
                }
            }
            for (int i = buff.start; i <= buff.end; i++) {

                if (!buff.topLevel) {
                    treeData.get(i).setIndent(treeData.get(i).getIndent() + 1);
                }
            }
        }

        // 末で再度確認 (最上位除外)
        for (int i = 1; i < treeData.size(); i++) {
            if (treeData.get(i).getLevel() == 0) {
                continue;
            }
            if (treeData.get(i).getIndent() == 0) {
                treeData.get(i).setIndent(1);
            }
        }

    }

}
