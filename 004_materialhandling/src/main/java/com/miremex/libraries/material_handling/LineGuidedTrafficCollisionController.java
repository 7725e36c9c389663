package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Detects traffic conflicts and collisions between line-guided transporters.
 */
class LineGuidedTrafficCollisionController implements Serializable
{
	private static final long serialVersionUID = 1L;

	private enum CheckResult
	{
		FREE, COLLISION, BLOCKED
	}
	// Описание возможных состояний транспортного средства в контроллере
	private enum BlockState
	{
		FREE, BLOCKED, BLOCKED_BY_CAPACITY, COLLISION, DEADLOCK
	}

	/**
	 * Класс для хранения состояния агента
	 */
	private class AgentState implements Serializable
	{
		private static final long serialVersionUID = 1L;

		@MireMexCustomSerialization
		private transient final Agent agent;
		private BlockState state = BlockState.FREE;
		@MireMexCustomSerialization
		private transient final Set<Agent> blockingAgents = new HashSet<>(); // агенты, блокирующие движение

		private AgentState(final Agent agent)
		{
			this.agent = agent;
		}

		private void reset()
		{
			state = BlockState.FREE;
			blockingAgents.clear();
		}
	}

	private final ModelContext host;
	private final Map<Agent, AgentState> states = new LinkedHashMap<>();

	LineGuidedTrafficCollisionController(final ModelContext host)
	{
		this.host = host;
	}

	void addAgent(final Agent agent)
	{
		TuggerUtils.checkAgent(agent);
		// Removing first makes re-adding an agent replace its state with a fresh FREE one and move
		// it to the end of the insertion order.
		removeAgent(agent);
		states.put(agent, new AgentState(agent));
	}

	void removeAgent(final Agent agent)
	{
		TuggerUtils.checkAgent(agent);
		states.remove(agent);
	}

	void resetAgent(final Agent agent)
	{
		TuggerUtils.checkAgent(agent);
		// The agent must have been added; otherwise get returns null and reset throws a
		// NullPointerException.
		states.get(agent).reset();
	}

	boolean isWaiting(final Agent agent)
	{
		TuggerUtils.checkAgent(agent);
		return getState(agent) != BlockState.FREE;
	}

	boolean isBlockedByCapacity(final Agent agent)
	{
		TuggerUtils.checkAgent(agent);
		return getState(agent) == BlockState.BLOCKED_BY_CAPACITY;
	}

	// возвращает состояние агента
	private BlockState getState(final Agent agent)
	{
		final AgentState state = states.get(agent);
		// Agents that were never added count as FREE, so they are never reported as waiting.
		if(state == null) return BlockState.FREE;
		return state.state;
	}

	// Создаём список всех транспортных средств, которые блокируют дальнейший путь
	List<Agent> getBlockingAgents(final Agent agent)
	{
		TuggerUtils.checkAgent(agent);
		final AgentState state = states.get(agent);
		if(state == null || state.blockingAgents.isEmpty()) return Collections.emptyList();
		// A copy is returned, so callers cannot change the stored set.
		return new ArrayList<>(state.blockingAgents);
	}

	/**
	 * Определяет, должен ли агент уступить другому агенту.
	 * @param agent основной агент
	 * @param otherAgent другой агент
	 * @return true, если агент ожидает и должен уступить другому агенту, иначе false
	 */
	boolean mustYieldTo(final Agent agent, final Agent otherAgent)
	{
		TuggerUtils.checkAgent(agent);
		TuggerUtils.checkAgent(otherAgent);

		final AgentState agentState = states.get(agent);
		// Only an agent that is currently not FREE is asked to yield. getAgentInfo(agent) is then
		// expected to be non-null.
		if(agentState == null || agentState.state == BlockState.FREE) return false;

		final LineGuidedTrafficRouteController.AgentInfo otherAgentInfo = getAgentInfo(otherAgent);
		if(otherAgentInfo == null) return false;

		return getAgentInfo(agent).mustYieldTo(otherAgentInfo);
	}

	/**
	 * Определяет, может ли агент войти в следующий узел или путь.
	 * @param moverData Основное движение
	 * @return true, если агент может продолжить движение, иначе false
	 */
	boolean canEnter(final LineGuideMovementData moverData)
	{
		// Only the next movement is checked, and only when its element is not where this move
		// ends; with no next movement the agent may always proceed.
		final LineGuidedTrafficRouteController.AgentInfo info = getAgentInfo(moverData.getAgent());
		final IMovement currMovement = info.getNextMovement();
		if(currMovement == null) return true;
		final INetworkMarkupElement currElement = currMovement.getNetworkElement();
		final IRouteLocation moverEndLocation = moverData.getEndLocation();

		if(currElement instanceof Node && moverEndLocation.getNetworkElement() != currElement)
			return canEnterNode(moverData, info, (Node)currElement);

		if(currElement instanceof Path && moverEndLocation.getNetworkElement() != currElement)
			return canEnterPath(moverData, (Path)currElement);

		return true;
	}

	/**
	 * Определяет, можно ли войти в узел
	 * @param moverData	Основное движение
	 * @param agentUnderControlInfo	Информация об агенте
	 * @param node Узел
	 * @return true, если агент может продолжить движение, иначе false
	 */
	private boolean canEnterNode(final LineGuideMovementData moverData,
								 final LineGuidedTrafficRouteController.AgentInfo agentUnderControlInfo, final Node node)
	{
		final TransporterControl control = host.getSettings().getTransporterControl();
		// Order matters: uncontrolled nodes pass first, then manual navigation defers wholly to
		// control, and only automatic navigation reaches the conflict search.
		if(control.isUncontrolled((INode)node)) return true;

		if(!control.automaticNavigation)
		{
			final Agent serviced = moverData.getServicedAgent();
			return control.canEnterNode(moverData.getAgent(), serviced, node);
		}

		if(agentUnderControlInfo.hasRightOfWay()) return true;
		// A mover already flagged as blocked is let through here, and its stored state is not
		// recomputed.
		if(moverData.isBlocked()) return true;

		return updateNodeState(moverData.getAgent(), node);
	}

	/**
	 * Определяет, можно ли войти в путь
	 * @param agentMovementData	Основное движение
	 * @param path Путь
	 * @return true, если агент может продолжить движение, иначе false
	 */
	private boolean canEnterPath(final LineGuideMovementData agentMovementData, final Path path)
	{
		final AgentState state = states.get(agentMovementData.getAgent());

		// Reset first so that a BLOCKED_BY_CAPACITY or other state from an earlier check does not
		// persist once the path accepts the agent.
		if(state != null) state.state = BlockState.FREE; // нет блокировки по умолчанию

		// Путь может содержать ограничение на количество агентов,
		// которые могут находиться на участке одновременно.
		if(path.isLimitNumberOfTransporters() && path.getTransporters().size() >= path.getMaxNumberOfTransporters())
		{
			// The capacity limit applies even under manual navigation, because it is checked
			// before control.canEnterPath.
			if(state != null) state.state = BlockState.BLOCKED_BY_CAPACITY;
			return false;
		}

		final TransporterControl control = host.getSettings().getTransporterControl();
		if(!control.automaticNavigation)
		{
			final Agent servicedAgent = agentMovementData.getServicedAgent();
			return control.canEnterPath(agentMovementData.getAgent(), servicedAgent, path);
		}
		return true;
	}

	/**
	 * Обновляет состояние блокировки агента перед входом в узел.
	 * @param agent Основной агент
	 * @param node Узел
	 * @return true, если агент может продолжить движение, иначе false
	 */
	private boolean updateNodeState(final Agent agent, final Node node)
	{
		final AgentState state = states.get(agent);
		if(state == null) return true;
		// Получаем текущую и прошлую информацию о движении
		final LineGuidedTrafficRouteController.AgentInfo info = getAgentInfo(agent);
		final IMovement currentMovement = info.getCurrentMovement();
		// These early exits leave the stored state untouched: the agent is already on the node, or
		// it is still on the path of its previous path movement.
		if(currentMovement != null && currentMovement.getNetworkElement() == node) return true;

		final IMovement nextMovement = info.getNextMovement();
		if(currentMovement instanceof PathMovement && nextMovement != null && nextMovement.getNetworkElement() == node)
		{
			final PathMovement prevPathMovement = info.getPreviousPathMovement();
			if(prevPathMovement != null  && ((PathMovement)currentMovement).getPath() == prevPathMovement.getPath()) return true;
		}

		state.state = computeState(state);
		// Only BLOCKED stops the agent; COLLISION and DEADLOCK are recorded but still allow entry.
		return state.state != BlockState.BLOCKED;
	}

	/**
	 * Рассчитывает состояние агента по конфликтам с другими агентами на его маршруте
	 * @param state Информация о агенте
	 * @return Состояние агента
	 */
	private BlockState computeState(final AgentState state)
	{
		final LineGuidedTrafficRouteController.AgentInfo info = getAgentInfo(state.agent);
		final List<LineGuidedTrafficRouteController.RouteStep> segments = info.getRouteSteps();
		BlockState fragmentState = BlockState.FREE;

		// Blocking agents are rebuilt on each call. They collect every blocker, whatever the final
		// state is.
		state.blockingAgents.clear();
		for(final LineGuidedTrafficRouteController.RouteStep segment : segments)
		{
			final LineGuidedTrafficRouteController.AgentInfo otherInfo = segment.getOtherAgentInfo(info);
			final Agent otherAgent = otherInfo.getAgent();
			final TransporterExtension otherExt = TransporterExtension.ext(otherAgent);
			
			if(otherExt.isExcludedFromTraffic()) continue;

			// A COLLISION result is kept only while no segment is blocked; a blocked result
			// overwrites any previous one.
			switch(checkConflict(info, otherInfo, segment))
			{
				case COLLISION:
					if(fragmentState == BlockState.FREE) fragmentState = BlockState.COLLISION;
					break;
				case BLOCKED:
					state.blockingAgents.add(otherAgent);
					fragmentState = BlockState.BLOCKED;
					// The deadlock search runs again for every blocked segment over the whole
					// segment list.
					if(detectDeadlock(info, segments))
						fragmentState = BlockState.DEADLOCK;
					break;
				case FREE:
					break;
			}
		}

		return fragmentState;
	}

	/**
	 * Проверяет, находится ли другой агент вне всех ограниченных областей текущего агента
	 * @param agentInfo	Информация о текущем агенте
	 * @param otherInfo	Информация другого агента
	 * @return true, если у текущего агента нет ограниченных областей или другой агент не находится ни в одной из них, иначе false
	 */
	private boolean isInRestrictedArea(LineGuidedTrafficRouteController.AgentInfo agentInfo, LineGuidedTrafficRouteController.AgentInfo otherInfo)
	{
		final AgentRestrictedAreaExtension agentExt = AgentRestrictedAreaExtension.get(agentInfo.getAgent());
		// This returns true (no conflict) when the agent has no restricted areas or the other
		// agent is outside all of them. checkConflict then reports FREE, so conflicts are only
		// considered inside the agent's own restricted areas.
		if(agentExt == null || agentExt.getRestrictedAreas().isEmpty()) return true;

		for(AreaNode node : agentExt.getRestrictedAreas())
		{
			if(node.contains(otherInfo.getAgent())) return false;
		}
		return true;
	}

	/**
	 * Определяет, образуют ли агенты цепочку блокировок, замыкающуюся на текущем агенте.
	 * @param agentInfo	Информация о текущем агенте
	 * @param otherInfo	Информация другого агента
	 * @return true, если найдена циклическая блокировка, иначе false
	 */
	private boolean hasCyclicBlocking(LineGuidedTrafficRouteController.AgentInfo agentInfo, LineGuidedTrafficRouteController.AgentInfo otherInfo)
	{
		// исходное транспортное средство
		final Agent initial = agentInfo.getAgent();

		final Set<Agent> visited = new HashSet<>(); // посещённые агенты
		final Deque<Agent> queue = new ArrayDeque<>(128); // очередь агентов для проверки

		queue.add(otherInfo.getAgent());

		// The starting agent is skipped; only agents reached through blocked vision links are
		// asked whether they are blocked by the initial agent.
		boolean inMiddle = false;
		while(!queue.isEmpty())
		{
			final Agent agent = queue.pollFirst();

			// вернуть true, если какой-либо агент цепочки блокируется исходным транспортным средством
			if(inMiddle)
			{
				final AgentState blockState = states.get(agent); // состояние агента
				if(blockState != null && blockState.blockingAgents.contains(initial)) return true;
			}
			// первый агент в очереди не проверяется
			else inMiddle = true;

			final Iterator<LineGuidedVisionProcessor.VisibleAgent> links = getVisionLinks(agent);
			while(links.hasNext())
			{
				final LineGuidedVisionProcessor.VisibleAgent link = links.next();
				if(!link.isBlocked()) continue;

				final Agent linked = link.getAgent();
				// The visited set stops each linked agent from being queued twice. The starting
				// agent is never added to it, so it may be queued again through a link.
				if(visited.add(linked)) queue.addLast(linked);
			}
		}

		return false;
	}

	/**
	 * Получает итератор по видимым агентам
	 * @param agent Основной агент
	 * @return Итератор по видимым агентам
	 */
	private Iterator<LineGuidedVisionProcessor.VisibleAgent> getVisionLinks(final Agent agent)
	{
		// Agents without line-guide movement data have no vision links and end the chain at that
		// point.
		final Object data = MovableExtension.get(agent).getMovementData();
		if(data instanceof LineGuideMovementData)
		{
			final LineGuideMovementData moverData = (LineGuideMovementData)data;
			return moverData.getVisionInfo().getVisibleAgentsIterator();
		}
		return Collections.emptyListIterator();
	}

	/**
	 * Обходит агентов, достижимых по сегментам маршрута, и проверяет, возвращается ли обход
	 * к агенту под контролем с блокировкой.
	 * <p>
	 * Уже посещённые агенты повторно не обрабатываются.
	 * @param agentUnderControlInfo Информация об агенте
	 * @param segments Список сегментов
	 * @return Возвращает true, если обнаружена взаимная блокировка, иначе false
	 */
	private boolean detectDeadlock(final LineGuidedTrafficRouteController.AgentInfo agentUnderControlInfo, final List<LineGuidedTrafficRouteController.RouteStep> segments)
	{
		final Set<LineGuidedTrafficRouteController.AgentInfo> visited = new HashSet<>();
		final LinkedList<LineGuidedTrafficRouteController.AgentInfo> queue = segments.stream()
																				 .map(s -> s.getOtherAgentInfo(agentUnderControlInfo))
																				 .collect(LinkedList::new, LinkedList::add, LinkedList::addAll);

		while(!queue.isEmpty())
		{
			final LineGuidedTrafficRouteController.AgentInfo currentInfo = queue.poll();

			// Duplicates may be queued, because visited is only updated after processing; this
			// skip ensures each agent is expanded once.
			if(visited.contains(currentInfo)) continue;

			for(final LineGuidedTrafficRouteController.RouteStep currentSegment : currentInfo.getRouteSteps())
			{
				final LineGuidedTrafficRouteController.AgentInfo currentOtherInfo = currentSegment.getOtherAgentInfo(currentInfo);
				queue.add(currentOtherInfo);

				// A deadlock is found only when some reached agent has a segment leading back to
				// the controlled agent and that segment's own check yields BLOCKED.
				if(currentOtherInfo == agentUnderControlInfo && checkConflict(currentInfo, currentOtherInfo, currentSegment) == CheckResult.BLOCKED)
					return true;
			}

			visited.add(currentInfo);
		}

		return false;
	}

	/**
	 * Проверяет, конфликтует ли текущий агент с другим агентом
	 * @param currentInfo Информация об основном агенте
	 * @param otherInfo	Информация о другом агенте
	 * @param segment текущий обрабатываемый сегмент
	 * @return Результат проверки
	 */
	private CheckResult checkConflict(final LineGuidedTrafficRouteController.AgentInfo currentInfo, final LineGuidedTrafficRouteController.AgentInfo otherInfo, final LineGuidedTrafficRouteController.RouteStep segment)
	{
		if(isInRestrictedArea(currentInfo, otherInfo))
			return CheckResult.FREE;

		if(segment.isCollision(currentInfo)) return CheckResult.COLLISION;
		// If the blocking chain closes back on this agent, the result is FREE rather than BLOCKED,
		// so a cycle does not hold this agent.
		if(!hasCyclicBlocking(currentInfo, otherInfo)) return CheckResult.BLOCKED;

		return CheckResult.FREE;
	}

	/**
	 * Получает информацию о агенте
	 * @param agent Основной агент
	 * @return Информация о агенте
	 */
	LineGuidedTrafficRouteController.AgentInfo getAgentInfo(final Agent agent)
	{
		return getRouteController().getAgentInfo(agent);
	}

	/**
	 * Получает информацию о пути
	 * @param path Путь
	 * @return Информация о пути
	 */
	LineGuidedTrafficRouteController.PathInfo getPathInfo(final Path path)
	{
		return getRouteController().getPathInfo(path);
	}

	/**
	 * Получает контроллер маршрутов
	 * @return Контроллер маршрутов
	 */
	LineGuidedTrafficRouteController getRouteController()
	{
		return host.getRouteController();
	}

	/**
	 * Определяет, заблокирован ли текущий агент другим агентом.
	 * @param agent Основной агент
	 * @param other Блокирующий агент
	 * @return true, если транспортное средство имеет состояние блокировки и блокировка вызвана другим транспортом, иначе false
	 */
	boolean isBlockedBy(final Agent agent, final Agent other)
	{
		// Only BLOCKED counts; DEADLOCK and COLLISION return false even though blocking agents may
		// be recorded.
		if(getState(agent) != BlockState.BLOCKED) return false;
		final AgentState state = states.get(agent);
		if(state != null) return state.blockingAgents.contains(other);
		return false;
	}

	/**
	 * Создаёт состояние для анимации
	 * @param agent Основной агент
	 * @return Текущее состояние анимации соответствующего агента
	 */
	SelectedAgentAnimator.Status getAnimationState(final Agent agent)
	{
		final SelectedAgentAnimator.Status status = new SelectedAgentAnimator.Status();
		// The blocked flag follows the same BLOCKED-only rule, while the text shows the enum name
		// of any state, such as DEADLOCK.
		status.blocked = getState(agent) == BlockState.BLOCKED;
		status.text = getState(agent).toString();
		return status;
	}
}
