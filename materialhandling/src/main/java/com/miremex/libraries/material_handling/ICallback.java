/*
 * Wraps a deferred controller notification as a serializable object with a single call method.
 * Each nested class captures a controller and, where needed, a segment, an item or a move command
 * in final fields at construction. call then forwards exactly those values to one controller
 * method, so the event can be held and fired later with fixed arguments. The classes fall into
 * four groups by controller type: transporter path controller, conveyor path controller, conveyor
 * simple station and conveyor position controller. All captured fields are transient, so default
 * Java serialization does not write them.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.MarkupSegmentArc;

import java.io.Serializable;

interface ICallback extends Serializable {

    /**
     * Takes no arguments; every implementation carries what it needs in its own fields.
     */
    void call();

    /**
     * Forwards the arc segment and the transporter path item to onCurvedSegmentEnter; it is paired
     * with OnCurvedSegmentExit, which captures the same three values.
     */
    class OnCurvedSegmentEnter implements ICallback {
        @MireMexCustomSerialization
        final transient TransporterPathController_xjal controller;
        @MireMexCustomSerialization
        final transient MarkupSegmentArc segment;
        @MireMexCustomSerialization
        final transient TransporterPathItem item;

        OnCurvedSegmentEnter(TransporterPathController_xjal controller, MarkupSegmentArc segment,
                             TransporterPathItem item) {
            this.controller = controller;
            this.segment = segment;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onCurvedSegmentEnter(segment, item);
        }
    }

    /**
     * Exit counterpart: the same controller, segment and item are sent to onCurvedSegmentExit.
     */
    class OnCurvedSegmentExit implements ICallback {
        @MireMexCustomSerialization
        final transient TransporterPathController_xjal controller;
        @MireMexCustomSerialization
        final transient MarkupSegmentArc segment;
        @MireMexCustomSerialization
        final transient TransporterPathItem item;

        OnCurvedSegmentExit(TransporterPathController_xjal controller, MarkupSegmentArc segment,
                            TransporterPathItem item) {
            this.controller = controller;
            this.segment = segment;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onCurvedSegmentExit(segment, item);
        }
    }

    /**
     * First of the conveyor path controller callbacks; these capture the controller and a
     * ConveyorItem, and call forwards the item to the edge method named in the class.
     */
    class OnConveyorTrailingEdgeEnter implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPathController_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorTrailingEdgeEnter(ConveyorPathController_xjal controller, ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onTrailingEdgeEnter(item);
        }
    }

    class OnConveyorTrailingEdgeExit implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPathController_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorTrailingEdgeExit(ConveyorPathController_xjal controller, ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onTrailingEdgeExit(item);
        }
    }

    /**
     * Together with the trailing edge pair above and the exit below, an item can raise enter and
     * exit events for both its leading and trailing edge.
     */
    class OnConveyorLeadingEdgeEnter implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPathController_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorLeadingEdgeEnter(ConveyorPathController_xjal controller, ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onLeadingEdgeEnter(item);
        }
    }

    class OnConveyorLeadingEdgeExit implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPathController_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorLeadingEdgeExit(ConveyorPathController_xjal controller, ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onLeadingEdgeExit(item);
        }
    }

    /**
     * Also captures the MoveToCommand, so the controller learns which command's target the item
     * reached, not only that it reached one.
     */
    class OnConveyorItemTargetReach implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPathController_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;
        @MireMexCustomSerialization
        final transient MoveToCommand target;

        OnConveyorItemTargetReach(ConveyorPathController_xjal controller, ConveyorItem item,
                                  MoveToCommand target) {
            this.controller = controller;
            this.item = item;
            this.target = target;
        }

        @Override
        public void call() {
            controller.onTargetReach(item, target);
        }
    }

    /**
     * Unlike the item target callback, this carries no command; only the item goes to
     * onPhantomTargetReach.
     */
    class OnConveyorPhantomTargetReach implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPathController_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorPhantomTargetReach(ConveyorPathController_xjal controller, ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onPhantomTargetReach(item);
        }
    }

    /**
     * Carries no item: onCellEnter takes no arguments, so only the controller is captured.
     */
    class OnConveyorCellEnter implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPathController_xjal controller;

        OnConveyorCellEnter(ConveyorPathController_xjal controller) {
            this.controller = controller;
        }

        @Override
        public void call() {
            controller.onCellEnter();
        }
    }

    /**
     * Forwards a single item to onHit.
     */
    class OnConveyorHit implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPathController_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorHit(ConveyorPathController_xjal controller, ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onHit(item);
        }
    }

    /**
     * Simple station group: the same four edge events as the conveyor path controller, but
     * delivered to a ConveyorSimpleStation_xjal.
     */
    class OnConveyorSimpleStationLeadingEdgeEnter implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorSimpleStation_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorSimpleStationLeadingEdgeEnter(ConveyorSimpleStation_xjal controller, ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onLeadingEdgeEnter(item);
        }
    }

    class OnConveyorSimpleStationLeadingEdgeExit implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorSimpleStation_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorSimpleStationLeadingEdgeExit(ConveyorSimpleStation_xjal controller, ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onLeadingEdgeExit(item);
        }
    }

    class OnConveyorSimpleStationTrailingEdgeEnter implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorSimpleStation_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorSimpleStationTrailingEdgeEnter(ConveyorSimpleStation_xjal controller,
                                                 ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onTrailingEdgeEnter(item);
        }
    }

    /**
     * With the three classes above, this gives the station all four edge events.
     */
    class OnConveyorSimpleStationTrailingEdgeExit implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorSimpleStation_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorSimpleStationTrailingEdgeExit(ConveyorSimpleStation_xjal controller,
                                                ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onTrailingEdgeExit(item);
        }
    }

    /**
     * Position controller group: only leading edge enter and trailing edge exit exist for items
     * here, plus the two cell callbacks below.
     */
    class OnConveyorPositionLeadingEdgeEnter implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPositionController_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorPositionLeadingEdgeEnter(ConveyorPositionController_xjal controller, ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onLeadingEdgeEnter(item);
        }
    }

    class OnConveyorPositionTrailingEdgeExit implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPositionController_xjal controller;
        @MireMexCustomSerialization
        final transient ConveyorItem item;

        OnConveyorPositionTrailingEdgeExit(ConveyorPositionController_xjal controller, ConveyorItem item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void call() {
            controller.onTrailingEdgeExit(item);
        }
    }

    /**
     * Calls notifyCellEnter, not onCellEnter as the conveyor path version does, and captures no
     * item.
     */
    class OnConveyorPositionCellEnter implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPositionController_xjal controller;

        OnConveyorPositionCellEnter(ConveyorPositionController_xjal controller) {
            this.controller = controller;
        }

        @Override
        public void call() {
            controller.notifyCellEnter();
        }
    }

    /**
     * Cell exit counterpart; the conveyor path group has no cell exit callback.
     */
    class OnConveyorPositionCellExit implements ICallback {
        @MireMexCustomSerialization
        final transient ConveyorPositionController_xjal controller;

        OnConveyorPositionCellExit(ConveyorPositionController_xjal controller) {
            this.controller = controller;
        }

        @Override
        public void call() {
            controller.notifyCellExit();
        }
    }
}
