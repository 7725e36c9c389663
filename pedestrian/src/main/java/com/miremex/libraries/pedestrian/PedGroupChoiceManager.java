/*
 * Lets group members share a choice. Each agent's value is kept in choicesByAgent, and when a
 * member calls update, its value is offered to the rest of its group as a pending GroupChoice. A
 * later add for another member reuses a pending value instead of calling the supplier, and that
 * member's own update then consumes the value rather than publishing a new one. The
 * PedGroupListener callbacks keep the pending member lists in step with joins, leaves and
 * disassembly.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

class PedGroupChoiceManager<AT extends Agent, DT extends Serializable> implements PedGroupListener, Serializable {
	private static final long serialVersionUID = 1L;
	final Map<PedGroup, List<PedGroupChoiceManager<AT, DT>.GroupChoice>> choicesByGroup = new LinkedHashMap();
	final Map<AT, DT> choicesByAgent = new LinkedHashMap();

	void add(AT agent, Function<AT, DT> choiceSupplier) {
		PedGroup group = PedAgentAccess.getGroup(agent);
		// Every agent passed to add or update must be in a group; otherwise requireNonNull throws
		// NullPointerException.
		Objects.requireNonNull(group);
		List<GroupChoice> choices = this.choicesByGroup.get(group);
		if(choices != null) {
			Iterator<GroupChoice> it = choices.iterator();

			while(it.hasNext()) {
				GroupChoice choice = it.next();
				if(choice.members.contains(agent)) {
					this.choicesByAgent.put(agent, choice.value);
					return;
				}
			}
		}

		// No pending choice names this agent, so the supplier makes a fresh value.
		this.choicesByAgent.put(agent, choiceSupplier.apply(agent));
	}

	void remove(AT agent) {
		this.choicesByAgent.remove(agent);
	}

	DT get(AT agent) {
		return this.choicesByAgent.get(agent);
	}

	void update(AT agent) {
		DT choice = this.choicesByAgent.get(agent);
		PedGroup group = PedAgentAccess.getGroup(agent);
		Objects.requireNonNull(group);
		List<GroupChoice> choices = this.choicesByGroup.get(group);
		if(choices != null) {
			Iterator<GroupChoice> it = choices.iterator();

			while(it.hasNext()) {
				GroupChoice groupChoice = it.next();
				// The agent had a pending choice, so this call only marks it as consumed. The
				// choice is dropped once no one is left, and the group entry once no choices
				// remain.
				if(groupChoice.members.contains(agent)) {
					groupChoice.members.remove(agent);
					if(groupChoice.members.isEmpty()) {
						it.remove();
						if(choices.isEmpty()) {
							this.choicesByGroup.remove(group);
						}
					}
					return;
				}
			}
		}

		List<GroupChoice> groupChoices = this.choicesByGroup.computeIfAbsent(group, (ex) -> {
			return new LinkedList<>();
		});
		// Offers the agent's current value to every other member; in a one-member group nothing is
		// left pending, and the list created just above is removed again if it is empty.
		GroupChoice newChoice = new GroupChoice(group, choice);
		newChoice.members.remove(agent);
		if(!newChoice.members.isEmpty()) {
			groupChoices.add(newChoice);
		} else if(groupChoices.isEmpty()) {
			this.choicesByGroup.remove(group);
		}
	}

	@Override
	public void pedAdded(PedGroup group, Agent agent) {
		List<GroupChoice> choices = this.choicesByGroup.get(group);
		if(choices != null) {
			Iterator it = choices.iterator();

			while(it.hasNext()) {
				GroupChoice choice = (GroupChoice)it.next();
				// A newcomer is added to every pending choice of the group.
				choice.members.add(agent);
			}
		}

	}

	@Override
	public void pedRemoved(PedGroup group, Agent agent) {
		List<GroupChoice> choices = this.choicesByGroup.get(group);
		if(choices != null) {
			Iterator it = choices.iterator();

			while(it.hasNext()) {
				GroupChoice choice = (GroupChoice)it.next();
				choice.members.remove(agent);
				if(choice.members.isEmpty()) {
					it.remove();
				}
			}

			if(choices.isEmpty()) {
				this.choicesByGroup.remove(group);
			}
		}

	}

	@Override
	public void leaderChanged(PedGroup group, Agent oldLeader, Agent newLeader) {
	}

	@Override
	public void formationChanged(PedGroup group, PedFormation oldFormation, PedFormation newFormation) {
	}

	@Override
	public void groupAssembled(PedGroup group) {
	}

	@Override
	public void groupDisassembled(PedGroup group) {
		this.choicesByGroup.remove(group);
	}

	private class GroupChoice implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * members copies the group's members at creation; value and members are transient and
		 * handled by custom serialization.
		 */
		@MireMexCustomSerialization
		final transient DT value;
		@MireMexCustomSerialization
		final transient List<Agent> members = new LinkedList();

		GroupChoice(PedGroup group, DT value) {
			this.value = value;
			this.members.addAll(group.getPeds());
		}
	}
}
