/*
 * Exposes a MutableStateFlow only as a Flow, so the wrapper's type offers collection alone.
 * collect routes the state flow through a CollectorAdapter wrapped around the downstream
 * collector, passes COROUTINE_SUSPENDED up, and otherwise returns Unit.
 */
package pellevan.saykit.billing;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class StateFlowWrapper implements Flow {
    public final Flow source;

    public StateFlowWrapper(MutableStateFlow stateFlow) {
        this.source = stateFlow;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.source.collect(new CollectorAdapter(flowCollector), continuation);
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
