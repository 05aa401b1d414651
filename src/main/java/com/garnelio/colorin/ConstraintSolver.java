package com.garnelio.colorin;

import java.util.ArrayList;

/**
 * Turns widget chains into solver constraints, one chain at a time.
 */
final class ConstraintSolver {
    static void applyChain(Layout layout, LinearSystem system, int orientation) {
        int chainCount;
        ChainElement[] chains;
        // Anchor index of the chain's begin side: 0 for horizontal, 2 for vertical. Begin + 1 is
        // always the matching end side.
        int beginTypeOffset = 0;
        if (orientation == 0) {
            chainCount = layout.horizontalCount;
            chains = layout.horizontalElements;
        } else {
            beginTypeOffset = 2;
            chainCount = layout.verticalCount;
            chains = layout.verticalElements;
        }
        for (int i = 0; i < chainCount; i++) {
            ChainElement chains2 = chains[i];
            chains2.reset();
            // With optimization flag 4 set, the optimized path is tried first. The full path runs
            // only when it returns false.
            if (!layout.hasOptimizationFlag(4)) {
                applyChainElement(layout, system, orientation, beginTypeOffset, chains2);
            } else
            if (!ChainHelper.applyOptimized(system, orientation, beginTypeOffset, chains2)) {
                applyChainElement(layout, system, orientation, beginTypeOffset, chains2);
            }
        }
    }

    //应用链元素,此处为重点函数Constraint Solving的核心算法
    private static void applyChainElement(Layout constraintLayout, LinearSystem linearSystem, int i, int i2, ChainElement chainElement) {
        int i3;
        boolean z;
        boolean z2 ;
        boolean z3;
        boolean z4;
        // i is the orientation and i2 is the begin anchor index passed in from applyChain.
        Widget widget = chainElement.first;
        Widget widget2 = chainElement.last;
        Widget widget3 = chainElement.head;
        Widget widget4 = chainElement.tail;
        Widget widget5 = chainElement.styleWidget;
        float totalWeight = chainElement.weight;
        int i4;
        // i4 is 1 when the parent is MATCH_CONSTRAINT in this orientation. Each widget is then
        // pinned to the parent's begin, and the last widget's end to the parent's end.
        if (constraintLayout.dimensionBehaviours[i] == Widget.DimensionBehaviour.MATCH_CONSTRAINT) {
            i4 = 1;
        } else {
            i4 = 0;
        }
        // i3, z and z2 flag chain style 0, 1 and 2 of styleWidget. A style outside 0 to 2 sets
        // none of them.
        if (i == 0) {
            if (widget5.horizontalChainStyle == 0) {
                i3 = 1;
            } else {
                i3 = 0;
            }
            if (widget5.horizontalChainStyle == 1) {
                z = true;
            } else {
                z = false;
            }
            if (widget5.horizontalChainStyle == 2) {
                z2 = true;
            } else {
                z2 = false;
            }
        } else {
            if (widget5.verticalChainStyle == 0) {
                i3 = 1;
            } else {
                i3 = 0;
            }
            if (widget5.verticalChainStyle == 1) {
                z3 = true;
            } else {
                z3 = false;
            }
            if (widget5.verticalChainStyle == 2) {
                z4 = true;
            } else {
                z4 = false;
            }
            z = z3;
            z2 = z4;
        }
        Widget widget6 = widget;
        boolean z5 = false;
        // Walks from first while links are two-way: the next widget's begin must target the
        // current widget, otherwise the walk stops there.
        while (!z5) {
            Anchor[] anchorArr = widget6.anchors;
            Anchor anchor = anchorArr[i2];
            // Strength of the minimum gap is 4 when the parent is not MATCH_CONSTRAINT and the
            // style is not 2, else 1. It becomes 6 for inner widgets of style 2, or 4 for style 0
            // under a MATCH_CONSTRAINT parent.
            int i5 = (i4 == 0 && !z2) ? 4 : 1;
            int margin = anchor.getMargin();
            // Between chain members the gap is the sum of both facing margins; for example, 8 and
            // 4 give 12. The first widget uses only its own margin.
            if (!(anchor.target == null || widget6 == widget)) {
                margin += anchor.target.getMargin();
            }
            if (z2 && widget6 != widget && widget6 != widget3) {
                i5 = 6;
            } else if (i3 != 0 && i4 != 0) {
                i5 = 4;
            }
            if (anchor.target != null) {
                // Gap equals margin, with strength 5 at head and 6 elsewhere, plus a floor of at
                // least margin.
                if (widget6 == widget3) {
                    linearSystem.addEquality(anchor.solverVariable, anchor.target.solverVariable, margin, 5);
                } else {
                    linearSystem.addEquality(anchor.solverVariable, anchor.target.solverVariable, margin, 6);
                }
                linearSystem.addGreaterThan(anchor.solverVariable, anchor.target.solverVariable, margin, i5);
            }
            if (i4 != 0) {
                //基于父类的依赖
                if (widget6.visibility != 8 && widget6.dimensionBehaviours[i] == Widget.DimensionBehaviour.MATCH_PARENT) {
                    linearSystem.addEquality(widget6.anchors[i2 + 1].solverVariable, widget6.anchors[i2].solverVariable, 0, 5);
                }
                linearSystem.addEquality(widget6.anchors[i2].solverVariable, constraintLayout.anchors[i2].solverVariable, 0, 6);
            }
            Widget widget7 = null;
            Anchor anchor2 = widget6.anchors[i2 + 1].target;
            if (anchor2 != null) {
                widget7 = anchor2.owner;
                if (widget7.anchors[i2].target == null || widget7.anchors[i2].target.owner != widget6) {
                    widget7 = null;
                }
            }
            if (widget7 != null) {
                widget6 = widget7;
            } else {
                z5 = true;
            }
        }
        // Tail's end may not pass the last widget's end target minus tail's end margin.
        if (widget4 != null && widget2.anchors[i2 + 1].target != null) {
            Anchor anchor3 = widget4.anchors[i2 + 1];
            linearSystem.addLowerThan(anchor3.solverVariable, widget2.anchors[i2 + 1].target.solverVariable, -anchor3.getMargin(), 5);
        }
        if (i4 != 0) {
            linearSystem.addEquality(constraintLayout.anchors[i2 + 1].solverVariable, widget2.anchors[i2 + 1].solverVariable, widget2.anchors[i2 + 1].getMargin(), 6);
        }
        ArrayList<Widget> arrayList = chainElement.widgets;
        if (arrayList != null) {
            int size = arrayList.size();
            if (size > 1) {
                // chainElement.totalWeight replaces weight only for weighted chains that keep
                // their unweighted members.
                if (chainElement.weighted && !chainElement.skipUnweighted) {
                    totalWeight = chainElement.totalWeight;
                }
                float f = 0.0f;
                Widget widget9 = null;
                for (int i6 = 0; i6 < size; i6++) {
                    Widget widget10 = arrayList.get(i6);
                    float f2 = widget10.weights[i];
                    // Negative weight means unset. With skipUnweighted the widget only gets a
                    // non-negative size; otherwise it counts as weight 1.
                    if (f2 < 0.0f) {
                        if (chainElement.skipUnweighted) {
                            linearSystem.addGreaterThan(widget10.anchors[i2 + 1].solverVariable, widget10.anchors[i2].solverVariable, 0, 4);
                            continue;
                        }
                        f2 = 1.0f;
                    }
                    // Each weighted widget is linked to the previous weighted one. Zero-weight
                    // widgets only get a non-negative size and do not break the link. Weights 2,
                    // 0, 1 give one row joining the first and third widgets.
                    if (f2 != 0.0f) {
                        if (!(widget9 == null)) {
                            SolverRow row = linearSystem.createRow();
                            row.setWeightedRow(f, totalWeight, f2, widget9.anchors[i2].solverVariable, widget9.anchors[i2 + 1].solverVariable, widget10.anchors[i2].solverVariable, widget10.anchors[i2 + 1].solverVariable);
                            linearSystem.addConstraint(row);
                        }
                        widget9 = widget10;
                        f = f2;
                    } else {
                        linearSystem.addGreaterThan(widget10.anchors[i2 + 1].solverVariable, widget10.anchors[i2].solverVariable, 0, 6);
                    }
                }
            }
        }
        // Style 2, or head equal to tail, centres the whole chain between its outer targets using
        // styleWidget's bias. Nothing is added unless both outer targets exist.
        if (widget3 != null && (widget3 == widget4 || z2)) {
            Anchor anchor4 = widget.anchors[i2];
            Anchor anchor5 = widget2.anchors[i2 + 1];
            SolverVariable solverVariable = widget.anchors[i2].target != null ? widget.anchors[i2].target.solverVariable : null;
            SolverVariable solverVariable2 = widget2.anchors[i2 + 1].target != null ? widget2.anchors[i2 + 1].target.solverVariable : null;
            if (widget3 == widget4) {
                anchor4 = widget3.anchors[i2];
                anchor5 = widget3.anchors[i2 + 1];
            }
            if (!(solverVariable == null || solverVariable2 == null)) {
                linearSystem.addCentering(anchor4.solverVariable, solverVariable, anchor4.getMargin(), i == 0 ? widget5.horizontalBias : widget5.verticalBias, solverVariable2, anchor5.solverVariable, anchor5.getMargin(), 5);
            }
        } else if (i3 != 0 && widget3 != null) {
            boolean z6;
            // Strength is 6 only when totalWeight is positive and equals visibleCount, otherwise
            // 4.
            if (chainElement.totalWeight > 0 && chainElement.visibleCount == chainElement.totalWeight) {
                z6 = true;
            } else {
                z6 = false;
            }
            Widget widget11 = widget3;
            Widget widget12 = widget3;
            // Centres each visible widget at 0.5 between the previous visible widget's end (for
            // head, first's begin target) and the next visible widget's begin (or last's end
            // target).
            while (widget12 != null) {
                // next chain widget that is not gone
                Widget component = widget12.nextChainWidgets[i];
                while (component != null && component.visibility == 8) {
                    component = component.nextChainWidgets[i];
                }
                // A widget followed only by gone widgets is skipped unless it is the tail.
                if (component != null || widget12 == widget4) {
                    Anchor anchor6 = widget12.anchors[i2];
                    SolverVariable solverVariable3 = anchor6.solverVariable;
                    SolverVariable solverVariable4 = anchor6.target != null ? anchor6.target.solverVariable : null;
                    if (widget11 != widget12) {
                        solverVariable4 = widget11.anchors[i2 + 1].solverVariable;
                    } else if (widget12 == widget3 && widget11 == widget12) {
                        solverVariable4 = widget.anchors[i2].target != null ? widget.anchors[i2].target.solverVariable : null;
                    }
                    int margin2 = anchor6.getMargin();
                    int margin3 = widget12.anchors[i2 + 1].getMargin();
                    Anchor anchor7;
                    SolverVariable solverVariable5;
                    if (component != null) {
                        anchor7 = component.anchors[i2];
                        solverVariable5 = anchor7.solverVariable;
                    } else {
                        anchor7 = widget2.anchors[i2 + 1].target;
                        if (anchor7 != null) {
                            solverVariable5 = anchor7.solverVariable;
                        } else {
                            solverVariable5 = null;
                        }
                    }
                    SolverVariable solverVariable6 = widget12.anchors[i2 + 1].solverVariable;
                    if (anchor7 != null) {
                        margin3 += anchor7.getMargin();
                    }
                    if (widget11 != null) {
                        margin2 += widget11.anchors[i2 + 1].getMargin();
                    }
                    if (!(solverVariable3 == null || solverVariable4 == null || solverVariable5 == null || solverVariable6 == null)) {
                        if (widget12 == widget3) {
                            // Head takes only its own begin margin, since there is no previous
                            // widget's margin to add.
                            margin2 = widget3.anchors[i2].getMargin();
                        }
                        linearSystem.addCentering(solverVariable3, solverVariable4, margin2, 0.5f, solverVariable5, solverVariable6, widget12 == widget4 ? widget4.anchors[i2 + 1].getMargin() : margin3, z6 ? 6 : 4);
                    }
                }
                // widget11 keeps the last visible widget, so gone widgets are bridged.
                widget11 = widget12.visibility != 8 ? widget12 : widget11;
                widget12 = component;
            }
        } else if (z && widget3 != null) {
            boolean z7;
            Anchor anchor9;
            Widget widget14 = widget3;
            if (chainElement.totalWeight > 0 && chainElement.visibleCount == chainElement.totalWeight) {
                z7 = true;
            } else {
                z7 = false;
            }
            Widget widget15 = widget3;
            while (widget15 != null) {
                // next chain widget that is not gone
                Widget nextChainWidget = widget15.nextChainWidgets[i];
                while (nextChainWidget != null && nextChainWidget.visibility == 8) {
                    nextChainWidget = nextChainWidget.nextChainWidgets[i];
                }
                // In style 1 only inner widgets are centred here. Head and tail are bound by the
                // outer constraints below.
                if (widget15 != widget3 && widget15 != widget4 && nextChainWidget != null) {
                    Widget widget16;
                    // When the next visible widget is tail, the end side uses this widget's own
                    // end target instead.
                    if (nextChainWidget == widget4) {
                        widget16 = null;
                    } else {
                        widget16 = nextChainWidget;
                    }
                    Anchor anchor10 = widget15.anchors[i2];
                    SolverVariable solverVariable7 = anchor10.solverVariable;
                    SolverVariable solverVariable8 = widget14.anchors[i2 + 1].solverVariable;
                    int margin4 = anchor10.getMargin();
                    int margin5 = widget15.anchors[i2 + 1].getMargin();
                    SolverVariable solverVariable11;
                    SolverVariable solverVariable12;
                    if (widget16 != null) {
                        anchor9 = widget16.anchors[i2];
                        solverVariable11 = anchor9.solverVariable;
                        if (anchor9.target != null) {
                            solverVariable12 = anchor9.target.solverVariable;
                        } else {
                            solverVariable12 = null;
                        }
                    } else {
                        anchor9 = widget15.anchors[i2 + 1].target;
                        if (anchor9 != null) {
                            solverVariable11 = anchor9.solverVariable;
                        } else {
                            solverVariable11 = null;
                        }
                        solverVariable12 = widget15.anchors[i2 + 1].solverVariable;
                    }
                    if (anchor9 != null) {
                        margin5 += anchor9.getMargin();
                    }
                    if (widget14 != null) {
                        margin4 += widget14.anchors[i2 + 1].getMargin();
                    }
                    int strength;
                    if (z7) {
                        strength = 6;
                    } else {
                        strength = 4;
                    }
                    if (!(solverVariable7 == null || solverVariable8 == null || solverVariable11 == null || solverVariable12 == null)) {
                        linearSystem.addCentering(solverVariable7, solverVariable8, margin4, 0.5f, solverVariable11, solverVariable12, margin5, strength);
                    }
                }
                if (widget15.visibility != 8) {
                    widget14 = widget15;
                }
                widget15 = nextChainWidget;
            }
            Anchor anchor12 = widget3.anchors[i2];
            Anchor anchor13 = widget.anchors[i2].target;
            Anchor anchor14 = widget4.anchors[i2 + 1];
            Anchor anchor15 = widget2.anchors[i2 + 1].target;
            // Head and tail get floors against the outer targets. A single-widget chain is centred
            // instead.
            if (anchor13 != null) {
                if (widget3 != widget4) {
                    linearSystem.addGreaterThan(anchor12.solverVariable, anchor13.solverVariable, anchor12.getMargin(), 5);
                } else if (anchor15 != null) {
                    linearSystem.addCentering(anchor12.solverVariable, anchor13.solverVariable, anchor12.getMargin(), 0.5f, anchor14.solverVariable, anchor15.solverVariable, anchor14.getMargin(), 5);
                }
            }
            if (anchor15 != null && widget3 != widget4) {
                linearSystem.addGreaterThan(anchor14.solverVariable, anchor15.solverVariable, -anchor14.getMargin(), 5);
            }
        }
        // Styles 0 and 1 centre head and tail between the outer targets at 0.5. When last differs
        // from tail, the end target is taken from last.
        if ((i3 != 0 || z) && widget3 != null) {
            Anchor anchor16 = widget3.anchors[i2];
            Anchor anchor17 = widget4.anchors[i2 + 1];
            SolverVariable solverVariable9 = anchor16.target != null ? anchor16.target.solverVariable : null;
            SolverVariable solverVariable10 = anchor17.target != null ? anchor17.target.solverVariable : null;
            if (widget2 != widget4) {
                Anchor anchor18 = widget2.anchors[i2 + 1];
                solverVariable10 = anchor18.target != null ? anchor18.target.solverVariable : null;
            }
            if (widget3 == widget4) {
                anchor16 = widget3.anchors[i2];
                anchor17 = widget3.anchors[i2 + 1];
            }
            if (!(solverVariable9 == null || solverVariable10 == null)) {
                linearSystem.addCentering(anchor16.solverVariable, solverVariable9, anchor16.getMargin(), 0.5f, solverVariable10, anchor17.solverVariable, (widget4 != null ? widget4 : widget2).anchors[i2 + 1].getMargin(), 5);
            }
        }
    }
}
