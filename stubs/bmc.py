# Stand-in for the server's BMC, which can't be had here: not a BMC, only a small program on
# pyghmi that answers the OEM requests of the nvme commands (netFn 0x30) from a hardware file.
# pyghmi does the RMCP+ login and every other request.
# Usage: /usr/bin/python3 stubs/bmc.py <address> <user> <password> <hardware.json>
# hardware.json: {"agentAlive": true, "aocs": [[drive, ...], ...]}, one list of slots an AOC
# ("oobInfo": false makes the BMC report no AOCs while the agent still sees their drives),
# a drive: {"number": 0, "vendor": "...", "serial": "...", "capacity": KiB, "temperature": 35,
# "located": false, "ejected": false}
import json
import sys

import pyghmi.ipmi.bmc as bmc


class NvmeBmc(bmc.Bmc):
	def __init__(self, address, user, password, hardware):
		super().__init__({user: password}, port=623, address=address)
		self.aocs = hardware['aocs']
		self.agent_alive = hardware['agentAlive']
		self.oob_info = hardware.get('oobInfo', True)
		self.answer = None

	def drives(self):
		# what the in-band agent sees
		return [d for slots in self.aocs for d in slots if not d['ejected'] and not d.get('removed')]

	def smart_text(self, drive):
		return ('Name: nvme%d\nVendor: %s\nSerial: %s\nCapacity: %d\nTemperature: %d\n' % (
			drive['number'], drive['vendor'], drive['serial'], drive['capacity'], drive['temperature'])).encode()

	def agent(self, data):
		f = data[0]
		if f == 0:
			return [1 if self.agent_alive else 0]
		if f == 1:
			return [len(self.drives())]
		if f == 2:
			return list(b'nvme%d' % self.drives()[data[1]]['number'])
		if f == 3:
			return list(len(self.smart_text(self.drives()[data[1]])).to_bytes(2, 'little'))
		if f == 4:
			text = self.smart_text(self.drives()[data[1]])
			offset = data[2] | data[3] << 8
			chunk = text[offset:offset + 32]
			return list(data[0:4]) + list(len(text).to_bytes(2, 'little')) + [len(chunk)] + list(chunk)
		if f == 5:
			return [1 if self.answer is None else 0]
		if f == 6:
			action, number, key = data[1], data[2], list(data[3:9])
			drive = [d for d in self.drives() if d['number'] == number][0]
			if action == 1:
				drive['removed'] = True
			elif action == 2:
				drive['located'] = True
			else:
				raise ValueError(action)
			self.answer = key
			return []
		if f == 7:
			answer, self.answer = self.answer or [], None
			return answer
		raise ValueError(f)

	def aoc(self, data):
		f = data[0]
		if f == 0:
			return [len(self.aocs) if self.oob_info else 0]
		if f == 1:
			return [len(self.aocs[data[1]])]
		drive = self.aocs[data[1]][data[2]]
		if f == 2:
			return [data[2], int(drive['located']), int(drive['ejected'])] + list(drive['serial'].encode())
		if f == 3 and data[3] == 0:
			drive['located'] = True
		elif f == 3 and data[3] == 2:
			drive['ejected'] = True
		elif f == 3 and data[3] == 3:
			drive['ejected'] = drive['removed'] = False
		else:
			raise ValueError(f)
		return []

	def handle_raw_request(self, request, session):
		if request['netfn'] != 0x30:
			return super().handle_raw_request(request, session)
		try:
			if request['command'] == 0xa0:
				response = self.agent(request['data'])
			elif request['command'] == 0xa1:
				response = self.aoc(request['data'])
			else:
				return session.send_ipmi_response(code=0xc1)
		except IndexError:
			return session.send_ipmi_response(code=0xc9)
		except ValueError:
			return session.send_ipmi_response(code=0xcc)
		session.send_ipmi_response(data=response)


if __name__ == '__main__':
	with open(sys.argv[4]) as f:
		hardware = json.load(f)
	NvmeBmc(sys.argv[1], sys.argv[2], sys.argv[3], hardware)
	print('listening', flush=True)
	NvmeBmc.listen()
